// Stand-in for CTimelineView's TimelineViewAdapter: the library is not served here. A list adapter
// that shows each row as a dot on a vertical line, beside the row's title and description. The rows
// are shown in the order given (the stand-in rows carry no date to order them by).
package org.qap.ctimelineview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TimelineViewAdapter extends ArrayAdapter<TimelineRow> {
    public TimelineViewAdapter(Context context, int resource, ArrayList<TimelineRow> objects, boolean orderTheList) {
        super(context, resource, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TimelineRow row = getItem(position);
        float density = getContext().getResources().getDisplayMetrics().density;
        int pad = (int) (8 * density);
        LinearLayout layout = new LinearLayout(getContext());
        TextView title = new TextView(getContext()), description = new TextView(getContext());
        title.setText(row.title);
        title.setTextColor(row.titleColor);
        title.setTextSize(16);
        description.setText(row.description);
        description.setTextColor(row.descriptionColor);
        LinearLayout texts = new LinearLayout(getContext());
        texts.setOrientation(LinearLayout.VERTICAL);
        texts.setPadding(pad, pad, pad, pad);
        texts.addView(title);
        texts.addView(description);
        boolean last = position == getCount() - 1;
        View line = new View(getContext()) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void onDraw(Canvas canvas) {
                float x = getWidth() / 2f, radius = row.backgroundSize * density / 2;
                paint.setColor(row.bellowLineColor);
                paint.setStrokeWidth(row.bellowLineSize * density);
                canvas.drawLine(x, position == 0 ? getHeight() / 2f : 0, x, last ? getHeight() / 2f : getHeight(), paint);
                paint.setColor(row.backgroundColor);
                canvas.drawCircle(x, getHeight() / 2f, radius, paint);
            }
        };
        layout.addView(line, new LinearLayout.LayoutParams((int) (Math.max(row.backgroundSize, row.bellowLineSize) * density) + 2 * pad,
                ViewGroup.LayoutParams.MATCH_PARENT));
        layout.addView(texts);
        return layout;
    }
}
