/*
 * Holds one named file's byte position and size, and renders them as a pipe-separated line of the
 * name, the first byte offset and the inclusive last byte offset.
 */
package com.esri.gw.tools.metadata;

import com.esri.gw.tools.kml.node.Node;

class FileRecord {
    private final String fileName;
    /**
     * Long.MIN_VALUE marks the position and size as not yet set, and the setters accept any long.
     */
    private long filePosition = Long.MIN_VALUE;
    private long fileSize = Long.MIN_VALUE;

    public FileRecord(String fileName) {
        this.fileName = fileName;
    }

    public long getFilePosition() {
        return this.filePosition;
    }

    public void setFilePosition(long filePosition) {
        this.filePosition = filePosition;
    }

    public long getFileSize() {
        return this.fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileName() {
        return this.fileName;
    }

    @Override
    public String toString() {
      boolean flag = TpkMetadata.flag;
        StringBuilder sb = new StringBuilder();
        // The end offset is inclusive, so position 100 with size 10 renders as name|100|109
        // followed by a newline.
        sb.append(this.fileName)
            .append('|')
            .append(this.filePosition)
            .append('|')
            .append(this.filePosition + this.fileSize - 1L)
            .append('\n');
        // When Node.enabled is set, each call flips TpkMetadata.flag relative to the value read on
        // entry.
        if (Node.enabled) {
          TpkMetadata.flag=!flag;
        }
        return sb.toString();
    }
}
