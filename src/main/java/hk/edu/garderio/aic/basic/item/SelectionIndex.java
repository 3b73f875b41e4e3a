/*
 * A holder for one scored choice. Setters store sid, name, score and type unchecked, and only name
 * and score can be read back; a score never set reads as 0.
 */
package hk.edu.garderio.aic.basic.item;

/**
 * One choice of a scored selection list, filled by SelectionDAO.
 */
public class SelectionIndex {

    private int sid;
    private String name;
    private int score;
    private int type;

    public String getName() {
        return name;
    }

    public int getScore() {
        return score;
    }

    public void setSid(int sid) {
        this.sid = sid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setScore(int score) {
        this.score = score;
    }

    public void setType(int type) {
        this.type = type;
    }
}
