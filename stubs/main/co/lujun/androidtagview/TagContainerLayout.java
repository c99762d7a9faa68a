/*
 * Stand-in for the androidtagview library's TagContainerLayout (not served by any registry here),
 * written from the app's calls: a layout that shows each tag as a row with its text and a cross.
 * A tap on the cross reports onTagCrossClick(position); the tags are kept in order.
 */
package co.lujun.androidtagview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends LinearLayout {

    private final List<String> tags = new ArrayList<>();
    private TagView.OnTagClickListener listener;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Stacks each tag on its own row, unlike the library, which flows tags across lines; the
        // library's custom attributes are not read.
        setOrientation(VERTICAL);
    }

    public void setOnTagClickListener(TagView.OnTagClickListener listener) {
        this.listener = listener;
    }

    public void addTag(String text) {
        tags.add(text);
        addView(tagRow(text));
    }

    public void setTags(List<String> newTags) {
        tags.clear();
        removeAllViews();
        for (String text : newTags) {
            addTag(text);
        }
    }

    public void removeTag(int position) {
        tags.remove(position);
        removeViewAt(position);
    }

    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    private View tagRow(final String text) {
        final LinearLayout row = new LinearLayout(getContext());
        TextView label = new TextView(getContext());
        label.setText(text);
        label.setPadding(16, 8, 16, 8);
        label.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTagClick(indexOfChild(row), text);
            }
        });
        label.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (listener != null) listener.onTagLongClick(indexOfChild(row), text);
                return true;
            }
        });
        // The cross is always shown, whereas the library draws it only when the cross is enabled.
        TextView cross = new TextView(getContext());
        cross.setText("\u2715");
        cross.setPadding(16, 8, 16, 8);
        cross.setContentDescription("Remove " + text);
        cross.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onTagCrossClick(indexOfChild(row));
            }
        });
        row.addView(label);
        row.addView(cross);
        return row;
    }
}
