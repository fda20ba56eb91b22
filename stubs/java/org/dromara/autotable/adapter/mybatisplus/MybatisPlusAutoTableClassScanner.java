// Small replacement for auto-table's MyBatis-Plus adapter, which no registry serves (auto-table 2.5.12 ships none).
package org.dromara.autotable.adapter.mybatisplus;

import com.baomidou.mybatisplus.annotation.TableName;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.dromara.autotable.core.AutoTableClassScanner;
import org.dromara.autotable.core.AutoTableGlobalConfig;

/**
 * Also picks up classes annotated with MyBatis-Plus @TableName. Creating the scanner installs
 * MybatisPlusAutoTableMetadataAdapter; an AutoTableMetadataAdapter bean, applied later by
 * AutoTableAutoConfig, still takes precedence.
 */
public class MybatisPlusAutoTableClassScanner extends AutoTableClassScanner {

    public MybatisPlusAutoTableClassScanner() {
        AutoTableGlobalConfig.instance().setAutoTableMetadataAdapter(new MybatisPlusAutoTableMetadataAdapter());
    }

    @Override
    protected Set<Class<? extends Annotation>> getIncludeAnnotations() {
        Set<Class<? extends Annotation>> annotations = super.getIncludeAnnotations();
        annotations.add(TableName.class);
        return annotations;
    }
}
