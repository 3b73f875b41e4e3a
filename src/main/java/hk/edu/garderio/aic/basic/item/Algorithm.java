/*
 * A plain holder for one flowchart node's values. Each field has a setter that stores its argument
 * unchecked, and all but chartNum have a getter that reads it back. Fields never set keep Java's
 * defaults, 0 for the ints and null for the strings, so an unset link reads the same as a link of
 * 0.
 */
package hk.edu.garderio.aic.basic.item;

/**
 * One flowchart node, filled by AlgorithmDAO. link1..link5 are the aids the choices lead to.
 */
public class Algorithm {

    private int aid;
    private int chartNum;
    private String question;
    /**
     * Choices pair by number with the links below: choiceN is the text of the answer that leads to
     * the node whose aid equals linkN.
     */
    private String choice1;
    private String choice2;
    private String choice3;
    private String choice4;
    private String choice5;
    private int link1;
    private int link2;
    private int link3;
    private int link4;
    private int link5;
    /**
     * Stored as given and kept apart from the choice fields. Setting it changes no choice or link,
     * and setting a choice does not change it.
     */
    private int numberOfChoice;
    private int linkToFile;

    public int getAid() {
        return aid;
    }

    public String getQuestion() {
        return question;
    }

    public String getChoice1() {
        return choice1;
    }

    public String getChoice2() {
        return choice2;
    }

    public String getChoice3() {
        return choice3;
    }

    public String getChoice4() {
        return choice4;
    }

    public String getChoice5() {
        return choice5;
    }

    public int getLink1() {
        return link1;
    }

    public int getLink2() {
        return link2;
    }

    public int getLink3() {
        return link3;
    }

    public int getLink4() {
        return link4;
    }

    public int getLink5() {
        return link5;
    }

    public int getNumberOfChoice() {
        return numberOfChoice;
    }

    public int getLinkToFile() {
        return linkToFile;
    }

    /**
     * Setters may run in any order, since no field is derived from another.
     */
    public void setAid(int aid) {
        this.aid = aid;
    }

    public void setChartNum(int chartNum) {
        this.chartNum = chartNum;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public void setChoice1(String choice1) {
        this.choice1 = choice1;
    }

    public void setChoice2(String choice2) {
        this.choice2 = choice2;
    }

    public void setChoice3(String choice3) {
        this.choice3 = choice3;
    }

    public void setChoice4(String choice4) {
        this.choice4 = choice4;
    }

    public void setChoice5(String choice5) {
        this.choice5 = choice5;
    }

    public void setLink1(int link1) {
        this.link1 = link1;
    }

    public void setLink2(int link2) {
        this.link2 = link2;
    }

    public void setLink3(int link3) {
        this.link3 = link3;
    }

    public void setLink4(int link4) {
        this.link4 = link4;
    }

    public void setLink5(int link5) {
        this.link5 = link5;
    }

    public void setNumberOfChoice(int numberOfChoice) {
        this.numberOfChoice = numberOfChoice;
    }

    public void setLinkToFile(int linkToFile) {
        this.linkToFile = linkToFile;
    }
}
