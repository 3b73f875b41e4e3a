/*
 * Declares an empty final class that holds no state or members.
 */
package hk.edu.garderio.aic.basic.lesson;

public final class LessonPlaceholderB {
}
