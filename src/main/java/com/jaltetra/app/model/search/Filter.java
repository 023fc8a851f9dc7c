/*
 * Holds optional search filters as nullable Integers and turns them into a query-string fragment.
 * toString appends one "&name=value" pair for each non-null field, in declaration order. An unset
 * filter adds nothing, and with every field null the result is an empty string.
 */
package com.jaltetra.app.model.search;

public class Filter {
    public Integer country;
    public Integer state;
    public Integer level;
    public Integer type_public;

    public Integer type;
    public Integer lodging;

    public Integer religion;
    public Integer esl;
    public Integer ap;
    public Integer admission;
    public Integer interview;
    public Integer language;

    /**
     * Example: country=1 and esl=0 with the rest null gives "&country=1&esl=0". When the output is
     * non-empty it always begins with "&" and has no leading "?".
     */
    @Override
    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        if (country != null) {
            stringBuffer.append("&country=" + country);
        }
        if (state != null) {
            stringBuffer.append("&state=" + state);
        }

        if (level != null) {
            stringBuffer.append("&level=" + level);
        }
        if (type_public != null) {
            stringBuffer.append("&type_public=" + type_public);
        }

        if (type != null) {
            stringBuffer.append("&type=" + type);
        }
        if (lodging != null) {
            stringBuffer.append("&lodging=" + lodging);
        }

        if (religion != null) {
            stringBuffer.append("&religion=" + religion);
        }
        if (esl != null) {
            stringBuffer.append("&esl=" + esl);
        }
        if (ap != null) {
            stringBuffer.append("&ap=" + ap);
        }

        if (admission != null) {
            stringBuffer.append("&admission=" + admission);
        }
        if (interview != null) {
            stringBuffer.append("&interview=" + interview);
        }
        if (language != null) {
            stringBuffer.append("&language=" + language);
        }
        return stringBuffer.toString();
    }
}
