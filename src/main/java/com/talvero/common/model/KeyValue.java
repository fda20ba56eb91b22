/*
 * Plain string key and value pair, with both an empty and a full constructor.
 */
package com.talvero.common.model;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 键值对
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class KeyValue {

    private String key;

    private String value;
}
