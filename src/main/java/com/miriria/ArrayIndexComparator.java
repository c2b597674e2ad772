package com.miriria;

import java.util.Comparator;

/** Orders the indexes of an array by the values at them, ascending. */
public class ArrayIndexComparator implements Comparator<Integer> {
    private final Double[] array;

    public ArrayIndexComparator(Double[] array) {
        this.array = array;
    }

    public Integer[] createIndexArray() {
        Integer[] indexes = new Integer[array.length];
        for (int i = 0; i < array.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    @Override
    public int compare(Integer index1, Integer index2) {
        return array[index1].compareTo(array[index2]);
    }
}
