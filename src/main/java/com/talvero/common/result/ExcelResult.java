/*
 * Accumulates an import's outcome: counts, an over-limit flag and error messages. The error list
 * starts empty, so addError never meets null.
 */
package com.talvero.common.result;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * Excel 导入结果
 */
@Data
public class ExcelResult {

    private int validCount;

    private int invalidCount;

    private boolean limitExceeded;

    private List<String> errors = new ArrayList<>();

    public void addError(String error) {
        errors.add(error);
    }
}
