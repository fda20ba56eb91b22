/*
 * Tree node for select and cascade controls, where children nests further options. The
 * two-argument constructor leaves leaf, disabled and children null.
 */
package com.talvero.common.model;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 下拉/级联选项
 */
@Data
@NoArgsConstructor
public class Option<T> {

    private T value;

    private String label;

    private Boolean leaf;

    private Boolean disabled;

    private List<Option<T>> children;

    public Option(T value, String label) {
        this.value = value;
        this.label = label;
    }
}
