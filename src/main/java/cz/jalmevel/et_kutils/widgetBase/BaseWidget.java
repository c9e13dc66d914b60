package cz.jalmevel.et_kutils.widgetBase;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat;

import cz.jalmevel.et_kutils.Defaults;

/** One row of a dynamic widget list: it keeps its settings and builds its own view in code. */
public abstract class BaseWidget {
    private int paddingTopPx = Defaults.paddingTop;
    private int paddingBottomPx = Defaults.paddingBottom;
    private int paddingLeftPx = Defaults.paddingRight;
    private int paddingRightPx = Defaults.paddingRight;
    private int heightPx = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int widthPx = ViewGroup.LayoutParams.MATCH_PARENT;
    private int weight = 0;
    private View.OnClickListener clickListener;
    private String accessibilityClickText;
    private String accessibilityContentDescription;
    private boolean accessibilityIsHeader;
    protected View view;

    protected abstract View createView(Context context);

    public View getView(Context context) {
        view = createView(context);
        view.setPadding(paddingLeftPx, paddingTopPx, paddingRightPx, paddingBottomPx);
        view.setLayoutParams(new FrameLayout.LayoutParams(widthPx, heightPx));
        if (clickListener != null) view.setOnClickListener(clickListener);
        if (accessibilityContentDescription != null) view.setContentDescription(accessibilityContentDescription);
        if (accessibilityClickText != null) {
            ViewCompat.replaceAccessibilityAction(view, AccessibilityNodeInfoCompat.AccessibilityActionCompat.ACTION_CLICK, accessibilityClickText, null);
        }
        ViewCompat.setAccessibilityHeading(view, accessibilityIsHeader);
        return view;
    }

    public int getPaddingTopPx() { return paddingTopPx; }
    public void setPaddingTopPx(int px) { paddingTopPx = px; }
    public int getPaddingBottomPx() { return paddingBottomPx; }
    public void setPaddingBottomPx(int px) { paddingBottomPx = px; }
    public int getPaddingLeftPx() { return paddingLeftPx; }
    public void setPaddingLeftPx(int px) { paddingLeftPx = px; }
    public int getPaddingRightPx() { return paddingRightPx; }
    public void setPaddingRightPx(int px) { paddingRightPx = px; }
    public int getHeightPx() { return heightPx; }
    public void setHeightPx(int px) { heightPx = px; }
    public int getWidthPx() { return widthPx; }
    public void setWidthPx(int px) { widthPx = px; }
    public int getWeight() { return weight; }
    public void setWeight(int weight) { this.weight = weight; }
    public void setOnClickListener(View.OnClickListener listener) { clickListener = listener; }
    public String getAccessibilityClickText() { return accessibilityClickText; }
    public void setAccessibilityClickText(String text) { accessibilityClickText = text; }
    public String getAccessibilityContentDescription() { return accessibilityContentDescription; }
    public void setAccessibilityContentDescription(String text) { accessibilityContentDescription = text; }
    public boolean getAccessibilityIsHeader() { return accessibilityIsHeader; }
    public void setAccessibilityIsHeader(boolean header) { accessibilityIsHeader = header; }
}
