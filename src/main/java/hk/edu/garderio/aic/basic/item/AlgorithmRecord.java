package hk.edu.garderio.aic.basic.item;

/**
 * One step of the flowchart history: the node shown and the answer chosen there.
 */
public class AlgorithmRecord {

    private int aid;
    private String question;
    private String answer;

    public AlgorithmRecord(int aid, String question, String answer) {
        this.aid = aid;
        this.question = question;
        this.answer = answer;
    }

    public int getAid() {
        return aid;
    }

    public String getAnswer() {
        return answer;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }
}
