package com.esri.gw.util;

import java.util.List;

/**
 * Splits a list into a number of partitions of nearly equal size, numbered from 1.
 */
public class Partitioner<T>
{
    private final List<T> list;
    private final int partitions;

    public Partitioner(final List<T> list, final int partitions)
    {
        this.list = list;
        this.partitions = partitions;
    }

    /**
     * Partition number (1 to the number of partitions), or null where it would be empty.
     */
    public List<T> getPartition(final int number)
    {
        if(number < 1 || number > partitions)
            return null;
        final int size = list.size() / partitions;
        final int rest = list.size() % partitions;
        final int from = (number - 1) * size + Math.min(number - 1, rest);
        final int to = from + size + ((number <= rest) ? 1 : 0);
        return (from == to) ? null : list.subList(from, to);
    }
}
