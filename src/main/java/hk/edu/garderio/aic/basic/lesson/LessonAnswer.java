/*
 * Data holder for one stored answer. LessonAnswerDAO fills it through the no-argument constructor
 * and setters, one object per JSON entry whose lpid matches the requested page.
 */
package hk.edu.garderio.aic.basic.lesson;

class LessonAnswer {

    private int laid;
    /**
     * Id of the lesson page this answer belongs to, and the only field LessonAnswerDAO filters on.
     */
    private int lpid;
    private String answer;
    private String response;
    private int jumps;
    private String option;

    public LessonAnswer() {
    }

    /**
     * Sets all six fields in one call, in the same order as the fields are declared.
     */
    public LessonAnswer(int laid, int lpid, String answer, String response, int jumps, String option) {
        this.laid = laid;
        this.lpid = lpid;
        this.answer = answer;
        this.response = response;
        this.jumps = jumps;
        this.option = option;
    }

    public String getAnswer() {
        return answer;
    }

    public int getJumps() {
        return jumps;
    }

    public int getLaid() {
        return laid;
    }

    public int getLpid() {
        return lpid;
    }

    public String getOption() {
        return option;
    }

    public String getResponse() {
        return response;
    }

    public void setAnswer(String answer) {
        this.answer = answer;
    }

    public void setJumps(int jumps) {
        this.jumps = jumps;
    }

    public void setLaid(int laid) {
        this.laid = laid;
    }

    public void setLpid(int lpid) {
        this.lpid = lpid;
    }

    public void setOption(String option) {
        this.option = option;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
