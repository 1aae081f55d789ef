/*
 * Adapts a list of key-value maps to a grid of picture cells through SimpleAdapter's
 * key-to-view-id mapping. getView inflates a new row on each call, stores the target views in the
 * row's tag, and bindView fills them: text rendered as HTML, images loaded through
 * Function.setPICMap at a square size derived from screen width. Each item's map_isselect entry
 * drives the selection badge: "2" hides it and gives an empty image a photo icon, "0" shows the
 * unselected icon, and any other value shows the selected one.
 */
package com.ralbevia.wxpic;

import android.content.Context;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.ralbevia.main.CUApplication;
import com.ralbevia.main.Function;
import com.ralbevia.main.R;

import java.util.HashMap;
import java.util.List;

public class PicSelectAdapter extends SimpleAdapter {
    private LayoutInflater mInflater;
    private Context mContext;
    private int mResource;
    private List<HashMap<String, Object>> mList;
    private String[] mFrom;
    private int[] mTo;
    private String TAG;
    private CUApplication mCUApplication;

    public PicSelectAdapter(Context context, CUApplication app, String TAG, List<HashMap<String, Object>> data, int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mList = data;
        mFrom = from;
        mTo = to;
        mResource = resource;
        this.mCUApplication = app;
        this.TAG = TAG;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v;
        // convertView is ignored and a fresh view is inflated, so the tag always holds this row's
        // own views.
        v = mInflater.inflate(mResource, parent, false);
        final int[] to = mTo;
        final int count = to.length;
        final View[] holder = new View[count];
        for (int i = 0; i < count; i++) {
            // holder[i] is the view for mTo[i], which bindView pairs with key mFrom[i].
            holder[i] = v.findViewById(to[i]);
        }
        v.setTag(holder);
        bindView(position, v);
        return v;
    }


    private void bindView(int position, View view) {
        HashMap<String, Object> dataSet = null;
        // A position outside the list throws here; it is swallowed and the row is left unbound.
        try {
            dataSet = mList.get(position);
        } catch (Exception e) {
        }
        if (dataSet == null)
            return;
        // three square cells per row
        int cellSize = (int) ((mContext.getResources().getDisplayMetrics().widthPixels - mContext.getResources().getDisplayMetrics().density*5)/3);
        // For a 1080-pixel-wide screen at density 3, cellSize is (1080 - 3*5) / 3 = 355 pixels.
        Log.i("", "tag sss cellSize===" + cellSize);
        final View[] holder = (View[]) view.getTag();
        final String[] from = mFrom;
        final int[] to = mTo;
        final int count = to.length;

        for (int i = 0; i < count; i++) {
            final View v = holder[i];
            if (v != null) {
                final Object data = dataSet.get(from[i]);
                // A missing value becomes empty text, so an image with no source falls to the icon
                // branch below.
                String text = data == null ? "" : data.toString();
                if (text == null) {
                    text = "";
                }
                if (v instanceof TextView) {
                    setViewText((TextView) v, text);
                } else if (v instanceof ImageView) {
                    // Forces each image to a cellSize-square cell; this assumes the parent is a
                    // RelativeLayout.
                    v.setLayoutParams(new RelativeLayout.LayoutParams(cellSize,cellSize));
                    if (!text.equals("")) {
                        Log.i("", "tag map=ds = " + position + "==" + text);
                        Function.setPICMap(mCUApplication, TAG, ((ImageView) v), text, cellSize);
                    } else {
                        // Every item must hold map_isselect; a missing key makes toString throw.
                        if (mList.get(position).get("map_isselect").toString().equals("2"))
                            ((ImageView) v).setImageDrawable(mContext.getResources().getDrawable(R.drawable.cu_icon_tk_photo));
                    }
                }
            }
        }
        // The badge is found by id, not through the holder, so each row layout must contain
        // iv_select as an ImageView.
        if (mList.get(position).get("map_isselect").toString().equals("2")) {
            ((ImageView) view
                    .findViewById(R.id.iv_select)).setVisibility(View.GONE);
        } else {
            ((ImageView) view
                    .findViewById(R.id.iv_select)).setVisibility(View.VISIBLE);
            if (mList.get(position).get("map_isselect").toString().equals("0")) {
                ((ImageView) view
                        .findViewById(R.id.iv_select)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.cu_icon_map_unselected));
            } else {
                ((ImageView) view
                        .findViewById(R.id.iv_select)).setImageDrawable(mContext.getResources().getDrawable(R.drawable.cu_icon_map_selected));
            }
        }

    }

    @Override
    public void setViewText(TextView v, String text) {
        // The value is parsed as HTML, so markup in the data is rendered and entities are decoded.
        v.setText(Html.fromHtml(text));
    }
}
