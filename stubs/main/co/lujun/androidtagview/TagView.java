/*
 * Stand-in for the androidtagview library's TagView (not served by any registry here): only the
 * click listener interface that the app implements.
 */
package co.lujun.androidtagview;

/**
 * Unlike the library's TagView, a View that draws a tag, this holds only the listener interface.
 */
public class TagView {

    public interface OnTagClickListener {
        void onTagClick(int position, String text);

        void onTagLongClick(int position, String text);

        void onSelectedTagDrag(int position, String text);

        void onTagCrossClick(int position);
    }
}
