/*
 * Plain data holder for one calculator entry, filled field by field from a JSON object by
 * CalculatorDAO and Calculator2DAO. It carries an id, up to four equation strings, one input
 * variable with its name, an answer name, a description, a message, an answer count and a set of
 * integer bound values. Calculator2 extends it with more variables. It has no logic; unset strings
 * stay null and unset ints stay 0.
 */
package hk.edu.garderio.aic.basic.item;

public class Calculator {

    /**
     * Filled from the JSON key "cal_index"; the DAOs match lookups on this value.
     */
    private int cid;

    private String equation1;
    private String equation2;
    private String equation3;
    private String equation4;

    /**
     * var1, var1Name and ans1Name come from "var1", "var1_name" and "ans1_name".
     */
    private String var1;
    private String var1Name;
    private String ans1Name;

    /**
     * Filled from "equation_desc".
     */
    private String equationDesc;

    /**
     * Filled from the capitalised JSON key "Message".
     */
    private String message;
    /**
     * Filled from "numOfAns".
     */
    private int numOfAns;

    /**
     * All bound values are ints read with getInt, which truncates: 2.5 in the JSON arrives as 2.
     */
    private int typeOfBound;
    private int boundValue;
    private int boundValue2;
    /**
     * bType and bValue1 to bValue3 come from JSON keys of the same names.
     */
    private int bType;
    private int bValue1;
    private int bValue2;
    private int bValue3;

    public String getAns1Name() {
        return ans1Name;
    }

    public int getBoundValue() {
        return boundValue;
    }

    public int getBoundValue2() {
        return boundValue2;
    }

    public int getCid() {
        return cid;
    }

    public String getEquation1() {
        return equation1;
    }

    public String getEquation2() {
        return equation2;
    }

    public String getEquation3() {
        return equation3;
    }

    public String getEquation4() {
        return equation4;
    }

    public String getEquationDesc() {
        return equationDesc;
    }

    public String getMessage() {
        return message;
    }

    public int getNumOfAns() {
        return numOfAns;
    }

    public int getTypeOfBound() {
        return typeOfBound;
    }

    public String getVar1() {
        return var1;
    }

    public String getVar1Name() {
        return var1Name;
    }

    public int getbType() {
        return bType;
    }

    public int getbValue1() {
        return bValue1;
    }

    public int getbValue2() {
        return bValue2;
    }

    public int getbValue3() {
        return bValue3;
    }


    public void setAns1Name(String ans1Name) {
        this.ans1Name = ans1Name;
    }

    public void setBoundValue(int boundValue) {
        this.boundValue = boundValue;
    }

    public void setBoundValue2(int boundValue2) {
        this.boundValue2 = boundValue2;
    }

    public void setCid(int cid) {
        this.cid = cid;
    }

    public void setEquation1(String equation1) {
        this.equation1 = equation1;
    }

    public void setEquation2(String equation2) {
        this.equation2 = equation2;
    }

    public void setEquation3(String equation3) {
        this.equation3 = equation3;
    }

    public void setEquation4(String equation4) {
        this.equation4 = equation4;
    }

    public void setEquationDesc(String equationDesc) {
        this.equationDesc = equationDesc;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setNumOfAns(int numOfAns) {
        this.numOfAns = numOfAns;
    }

    public void setTypeOfBound(int typeOfBound) {
        this.typeOfBound = typeOfBound;
    }

    public void setVar1(String var1) {
        this.var1 = var1;
    }

    public void setVar1Name(String var1Name) {
        this.var1Name = var1Name;
    }

    public void setbType(int bType) {
        this.bType = bType;
    }

    public void setbValue1(int bValue1) {
        this.bValue1 = bValue1;
    }

    public void setbValue2(int bValue2) {
        this.bValue2 = bValue2;
    }

    public void setbValue3(int bValue3) {
        this.bValue3 = bValue3;
    }
}
