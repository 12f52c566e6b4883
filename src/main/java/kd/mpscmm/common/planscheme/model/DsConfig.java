/*
 * Mutable holder for the id of a data source configuration.
 */
package kd.mpscmm.common.planscheme.model;

/**
 * 关键数据的数据源配置。
 */
public class DsConfig {

    private Long id;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
