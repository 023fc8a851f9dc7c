/*
 * Bundles a model name, a keyword and a Filter as one search and renders them as a query fragment.
 * copy overwrites this search from another in place.
 */
package com.jaltetra.app.model.search;

public class Search {
    public Search(String model, String keyword, Filter filter) {
        this.model = model;
        this.keyword = keyword;
        this.filter = filter;
    }

    /**
     * Both filters must be non-null. Filter fields are copied one by one, so this object keeps its
     * own Filter instance, independent of of's.
     */
    public void copy(Search of) {
        this.model = of.model;
        this.keyword = of.keyword;
        this.filter.country = of.filter.country;
        this.filter.state = of.filter.state;
        this.filter.level = of.filter.level;
        this.filter.type_public = of.filter.type_public;
        this.filter.type = of.filter.type;
        this.filter.lodging = of.filter.lodging;
        this.filter.religion = of.filter.religion;
        this.filter.esl = of.filter.esl;
        this.filter.ap = of.filter.ap;
        this.filter.admission = of.filter.admission;
        this.filter.interview = of.filter.interview;
        this.filter.language = of.filter.language;
    }

    public String model;
    public String keyword;
    public Filter filter;

    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        if (model != null) {
            stringBuffer.append("&model=" + model);
        }
        if (keyword != null) {
            stringBuffer.append("&keyword=" + keyword);
        }
        // Needs a non-null filter. For example, model "x", no keyword and country 2 give
        // "&model=x&country=2".
        stringBuffer.append(filter.toString());
        return stringBuffer.toString();
    }
}
