/*
 * Data holder for one lesson page. LessonPageDAO builds it from stored JSON, and the lesson list
 * passes it as an Intent extra to LessonQuestionActivity. Implementing Serializable is what lets
 * putExtra accept it.
 */
package hk.edu.garderio.aic.basic.lesson;

import java.io.Serializable;

class LessonPage implements Serializable {

    /**
     * Lookup key: LessonPageDAO matches it against the id it is given, which the list takes from a
     * Lesson's startPage.
     */
    private int lpid;
    private String name;
    private String pageContent;
    /**
     * Filled from the stored answer_type key.
     */
    private String answerType;

    public LessonPage(int lpid, String name, String pageContent, String answerType) {
        this.lpid = lpid;
        this.name = name;
        this.pageContent = pageContent;
        this.answerType = answerType;
    }

    public LessonPage() {

    }

    public String getAnswerType() {
        return answerType;
    }

    public int getLpid() {
        return lpid;
    }

    public String getName() {
        return name;
    }

    public String getPageContent() {
        return pageContent;
    }

    public void setAnswerType(String answerType) {
        this.answerType = answerType;
    }

    public void setLpid(int lpid) {
        this.lpid = lpid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPageContent(String pageContent) {
        this.pageContent = pageContent;
    }
}
