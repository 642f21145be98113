package task;

/** A screen whose pages keep scroll positions (public fields of the screen). */
public interface ScrollListener {
}
