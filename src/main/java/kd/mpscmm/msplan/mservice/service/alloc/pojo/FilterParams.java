/*
 * Pairs a filter's JSON text with a readable description of it; it is a plain bean with an empty
 * constructor and a two-argument one.
 */
package kd.mpscmm.msplan.mservice.service.alloc.pojo;

public class FilterParams {

    private String filterDesc;
    private String filterJson;

    public FilterParams(){}

    /**
     * The JSON comes first and the description second, which is the reverse of the field order;
     * both are Strings, so swapping the arguments compiles and quietly swaps the values.
     */
    public FilterParams(String filterJson, String filterDesc) {
        this.filterDesc = filterDesc;
        this.filterJson = filterJson;
    }

    public String getFilterDesc() {
        return filterDesc;
    }

    public void setFilterDesc(String filterDesc) {
        this.filterDesc = filterDesc;
    }

    public String getFilterJson() {
        return filterJson;
    }

    public void setFilterJson(String filterJson) {
        this.filterJson = filterJson;
    }

}
