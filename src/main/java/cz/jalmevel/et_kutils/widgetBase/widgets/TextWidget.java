package cz.jalmevel.et_kutils.widgetBase.widgets;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import cz.jalmevel.et_kutils.widgetBase.BaseWidget;

public class TextWidget extends BaseWidget {
    private CharSequence text = "";
    private float textSize = 0f;
    private int typedValue = TypedValue.COMPLEX_UNIT_PX;
    private int typeface = android.graphics.Typeface.NORMAL;
    private int gravity = Gravity.START;

    @Override
    protected View createView(Context context) {
        TextView textView = new TextView(context);
        textView.setText(text);
        if (textSize > 0) textView.setTextSize(typedValue, textSize);
        textView.setTypeface(null, typeface);
        textView.setGravity(gravity);
        return textView;
    }

    public CharSequence getText() { return text; }
    public void setText(CharSequence text) { this.text = text; }
    public float getTextSize() { return textSize; }
    public void setTextSize(float textSize) { this.textSize = textSize; }
    public int getTypedValue() { return typedValue; }
    public void setTypedValue(int typedValue) { this.typedValue = typedValue; }
    public void setTypeface(int typeface) { this.typeface = typeface; }
    public void setGravity(int gravity) { this.gravity = gravity; }
}
