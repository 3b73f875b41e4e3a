/*
 * Calculator with a second and third input variable and their names, filled by Calculator2DAO from
 * "var2", "var2_name", "var3" and "var3_name". Calculator2DAO returns it typed as Calculator, so
 * callers have to cast to reach these fields.
 */
package hk.edu.garderio.aic.basic.item;

public class Calculator2 extends Calculator {

    private String var2;
    private String var2Name;

    private String var3;
    private String var3Name;

    public Calculator2() {
    }

    public String getVar2() {
        return var2;
    }

    public String getVar2Name() {
        return var2Name;
    }

    public String getVar3() {
        return var3;
    }

    public String getVar3Name() {
        return var3Name;
    }

    public void setVar2(String var2) {
        this.var2 = var2;
    }

    public void setVar2Name(String var2Name) {
        this.var2Name = var2Name;
    }

    public void setVar3(String var3) {
        this.var3 = var3;
    }

    public void setVar3Name(String var3Name) {
        this.var3Name = var3Name;
    }
}
