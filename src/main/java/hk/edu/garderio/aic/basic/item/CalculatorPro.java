/*
 * Data holder for a two-answer calculator entry that stands alone rather than extending
 * Calculator. It holds four equation strings, a description, three input variables with their
 * names, two answer names and two messages. It also holds double-valued Up and Down pairs for
 * var1, var2, var22 and var3. It has only getters and setters; unset strings stay null and unset
 * doubles stay 0.0.
 */
package hk.edu.garderio.aic.basic.item;

public class CalculatorPro {

    /**
     * The entry's id.
     */
    private int cid;

    private String equation1;
    private String equation2;
    private String equation3;
    private String equation4;

    private String var1;
    private String var1Name;
    private String ans1Name;
    /**
     * A second answer name; Calculator has only one.
     */
    private String ans2Name;

    private String equationDesc;

    /**
     * Two messages in place of Calculator's single message.
     */
    private String message1;
    private String message2;

	/**
	 * Each Up/Down pair is a double, unlike Calculator's int bound values, so fractional values
	 * are kept exactly as set.
	 */
	private double var1Up;

	private double var1Down;

	private double var2Up;

	private double var2Down;

	/**
	 * A second Up/Down pair attached to var2, beside var2Up and var2Down; no other variable has
	 * two.
	 */
	private double var22Up;

	private double var22Down;

	private double var3Up;

	private double var3Down;

	/**
	 * The variable string fields for var2 and var3 follow the same layout as var1 and var1Name
	 * above.
	 */
	private String var2;
    private String var2Name;

    private String var3;
    private String var3Name;

    public String getAns1Name() {
        return ans1Name;
    }
    
    public String getAns2Name() {
        return ans2Name;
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

    public String getMessage1() {
        return message1;
    }

    public String getMessage2() {
        return message2;
    }

    public String getVar1() {
        return var1;
    }

    public double getVar1Down() {
    	return var1Down;
    }
    
    public String getVar1Name() {
        return var1Name;
    }

    public double getVar1Up() {
        return var1Up;
    }

    public String getVar2() {
        return var2;
    }

    public double getVar22Down() {
    	return var22Down;
    }
    
    public double getVar22Up() {
    	return var22Up;
    }
    
    public double getVar2Down() {
    	return var2Down;
    }
    
    public String getVar2Name() {
        return var2Name;
    }

    public double getVar2Up() {
    	return var2Up;
    }
    
    public String getVar3() {
        return var3;
    }

    public double getVar3Down() {
    	return var3Down;
    }
    
    public String getVar3Name() {
        return var3Name;
    }

    public double getVar3Up() {
    	return var3Up;
    }
    
    public void setAns1Name(String ans1Name) {
        this.ans1Name = ans1Name;
    }

    public void setAns2Name(String ans2Name) {
        this.ans2Name = ans2Name;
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

    public void setMessage1(String message1) {
        this.message1 = message1;
    }

    public void setMessage2(String message2) {
        this.message2 = message2;
    }

    public void setVar1(String var1) {
        this.var1 = var1;
    }

    public void setVar1Down(double var1Down) {
    	this.var1Down = var1Down;
    }
    
    public void setVar1Name(String var1Name) {
        this.var1Name = var1Name;
    }
    
    public void setVar1Up(double var1Up) {
    	this.var1Up = var1Up;
    }

    public void setVar2(String var2) {
        this.var2 = var2;
    }

    public void setVar22Down(double var22Down) {
    	this.var22Down = var22Down;
    }
    
    public void setVar22Up(double var22Up) {
    	this.var22Up = var22Up;
    }
    
    public void setVar2Down(double var2Down) {
    	this.var2Down = var2Down;
    }
    
    public void setVar2Name(String var2Name) {
        this.var2Name = var2Name;
    }

    public void setVar2Up(double var2Up) {
    	this.var2Up = var2Up;
    }
    
    public void setVar3(String var3) {

        this.var3 = var3;
    }

    public void setVar3Down(double var3Down) {
    	this.var3Down = var3Down;
    }
    
    public void setVar3Name(String var3Name) {
        this.var3Name = var3Name;
    }

    public void setVar3Up(double var3Up) {
    	this.var3Up = var3Up;
    }
    
    
}
