/*
 * Implements the Commons FileUpload FileItem contract entirely in memory, with the item's content
 * held as one byte array. The constructor encodes the given string as UTF-8 into that array. Every
 * reader (getInputStream, get, getString, getSize and write) works from whatever array the field
 * holds when it is called. Two calls replace the array: delete puts an empty one in its place, and
 * closing a stream from getOutputStream stores what was written to it. isInMemory always answers
 * true, and headers stay null until setHeaders is called.
 */
package com.esri.gw.content;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemHeaders;

/**
 * A part of a multipart request held in memory: a form field with its value (or a file's content).
 */
public class GWFileItem implements FileItem {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private final String name;
    private final String contentType;
    private boolean formField;
    private byte[] content;
    private FileItemHeaders headers;

    /**
     * @param id the field's id (the field name serves)
     * @param size the size the caller knows, -1 for none: the size is always that of the value
     */
    public GWFileItem(String fieldName, String id, String name, long size, String contentType, String value, boolean formField) {
        this.fieldName = fieldName;
        this.name = name;
        this.contentType = contentType;
        this.formField = formField;
        // A null value gives an empty array. The size comes from the UTF-8 bytes, so the value "é"
        // counts 2 bytes and getSize reports 2, whatever size was passed.
        this.content = (value == null) ? new byte[0] : value.getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public InputStream getInputStream() {
        // Each call wraps the current array in a new stream. delete swaps in a new array rather
        // than clearing this one, so a stream opened earlier still reads the old bytes.
        return new ByteArrayInputStream(content);
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isInMemory() {
        return true;
    }

    @Override
    public long getSize() {
        return content.length;
    }

    @Override
    public byte[] get() {
        // Hands out the field's own array, so changes the caller makes to it change the item's
        // content.
        return content;
    }

    @Override
    public String getString(String encoding) throws UnsupportedEncodingException {
        return new String(content, encoding);
    }

    @Override
    public String getString() {
        return new String(content, StandardCharsets.UTF_8);
    }

    @Override
    public void write(File file) throws Exception {
        // Creates the file, or overwrites an existing one, with the whole content.
        Files.write(file.toPath(), content);
    }

    @Override
    public void delete() {
        content = new byte[0];
    }

    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public void setFieldName(String name) {
        this.fieldName = name;
    }

    @Override
    public boolean isFormField() {
        return formField;
    }

    @Override
    public void setFormField(boolean state) {
        this.formField = state;
    }

    @Override
    public OutputStream getOutputStream() {
        return new ByteArrayOutputStream() {
            @Override
            public void close() {
                // Content changes only on close. Each call gets its own buffer, so when several
                // streams are open, the last one closed sets the content.
                content = toByteArray();
            }
        };
    }

    @Override
    public FileItemHeaders getHeaders() {
        return headers;
    }

    @Override
    public void setHeaders(FileItemHeaders headers) {
        this.headers = headers;
    }
}
