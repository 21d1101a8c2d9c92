// Stand-in for the json2view library: builds a view tree from a JSON layout and fills a view holder.
package com.belbelix.json2view;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Creates views from the json2view layout format. The holder is set as the root view's tag.
 */
public class DynamicView {

    public static View createView(Context context, JSONObject json, Class holderClass) {
        return createView(context, json, null, holderClass);
    }

    /**
     * The root is not attached to parent. Returns null when json is null or the tree cannot be built.
     */
    public static View createView(Context context, JSONObject json, ViewGroup parent, Class holderClass) {
        if (json == null) {
            return null;
        }
        try {
            HashMap<String, Integer> ids = new HashMap<String, Integer>();
            View root = createNode(context, json, ids);
            root.setLayoutParams(new ViewGroup.LayoutParams(width(context, json), height(context, json)));
            // The holder replaces any string tag of the root.
            root.setTag(holderClass == null ? null : createHolder(root, holderClass, ids));
            return root;
        } catch (Exception e) {
            Log.w("DynamicView", "Could not create view", e);
            return null;
        }
    }

    private static Object createHolder(View root, Class holderClass, HashMap<String, Integer> ids)
            throws Exception {
        Object holder = holderClass.getConstructor().newInstance();
        for (Field field : holderClass.getFields()) {
            DynamicViewId annotation = field.getAnnotation(DynamicViewId.class);
            if (annotation != null) {
                Integer id = ids.get(annotation.id());
                View view = id == null ? null : root.findViewById(id);
                if (view != null && field.getType().isInstance(view)) {
                    field.set(holder, view);
                }
            } else if (field.getType() == HashMap.class) {
                field.set(holder, ids);
            }
        }
        return holder;
    }

    private static View createNode(Context context, JSONObject node, HashMap<String, Integer> ids)
            throws Exception {
        String widget = node.getString("widget");
        Class<?> cls;
        if (widget.contains(".")) {
            cls = Class.forName(widget);
        } else {
            try {
                cls = Class.forName("android.widget." + widget);
            } catch (ClassNotFoundException e) {
                cls = Class.forName("android.view." + widget);
            }
        }
        View view = (View) cls.getConstructor(Context.class).newInstance(context);

        if (node.has("id")) {
            int id = View.generateViewId();
            view.setId(id);
            ids.put(node.getString("id"), id);
        }
        if (node.has("tag")) {
            view.setTag(node.getString("tag"));
        }
        if (node.has("orientation") && view instanceof LinearLayout) {
            ((LinearLayout) view).setOrientation("horizontal".equals(node.getString("orientation"))
                    ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            if (node.has("text")) {
                textView.setText(node.getString("text"));
            }
            if (node.has("textSize")) {
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, (float) node.getDouble("textSize"));
            }
            if (node.has("textColor")) {
                textView.setTextColor(Color.parseColor(node.getString("textColor")));
            }
        }
        if (node.has("background")) {
            view.setBackgroundColor(Color.parseColor(node.getString("background")));
        }
        if (node.has("padding")) {
            int padding = dp(context, node.getDouble("padding"));
            view.setPadding(padding, padding, padding, padding);
        }

        JSONArray children = node.optJSONArray("children");
        if (children != null) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < children.length(); i++) {
                JSONObject childNode = children.getJSONObject(i);
                View child = createNode(context, childNode, ids);
                int w = width(context, childNode);
                int h = height(context, childNode);
                if (group instanceof LinearLayout) {
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(w, h,
                            (float) childNode.optDouble("weight", 0));
                    if (childNode.has("gravity")) {
                        params.gravity = Gravity.class.getField(
                                childNode.getString("gravity").toUpperCase(Locale.ROOT)).getInt(null);
                    }
                    group.addView(child, params);
                } else {
                    group.addView(child, new ViewGroup.MarginLayoutParams(w, h));
                }
            }
        }
        return view;
    }

    private static int width(Context context, JSONObject node) {
        return size(context, node.opt("width"), ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private static int height(Context context, JSONObject node) {
        return size(context, node.opt("height"), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int size(Context context, Object value, int defaultSize) {
        if (value == null) {
            return defaultSize;
        }
        if ("match_parent".equals(value)) {
            return ViewGroup.LayoutParams.MATCH_PARENT;
        }
        if ("wrap_content".equals(value)) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        return dp(context, Double.parseDouble(value.toString()));
    }

    private static int dp(Context context, double value) {
        return Math.round((float) value * context.getResources().getDisplayMetrics().density);
    }
}
