// Stand-in for Material Dialogs 0.x MaterialDialog (com.afollestad.materialdialogs.MaterialDialog)
// with its Builder and ButtonCallback: a working dialog over android.app.Dialog showing title,
// content, custom view and negative/positive buttons in the given colours.
package com.afollestad.materialdialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class MaterialDialog extends Dialog {

    MaterialDialog(final Builder builder) {
        // This dialog is built from plain platform views on a DeviceDefault dialog theme. The
        // library instead inflates its own layouts with its own light and dark styles, so the look
        // and spacing differ from it.
        super(builder.context, builder.theme == Theme.DARK
                ? android.R.style.Theme_DeviceDefault_Dialog
                : android.R.style.Theme_DeviceDefault_Light_Dialog);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();

        if (builder.backgroundColor != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(builder.backgroundColor));
        }

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(context, 24);
        root.setPadding(pad, pad, pad, dp(context, 8));

        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setText(builder.title);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
            title.setGravity(builder.titleGravity.gravity);
            if (builder.titleColor != null) {
                title.setTextColor(builder.titleColor);
            }
            title.setPadding(0, 0, 0, dp(context, 16));
            root.addView(title, matchWidth());
        }

        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setText(builder.content);
            content.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            content.setGravity(builder.contentGravity.gravity);
            if (builder.contentColor != null) {
                content.setTextColor(builder.contentColor);
            }
            content.setPadding(0, 0, 0, dp(context, 16));
            root.addView(content, matchWidth());
        }

        if (builder.customView != null) {
            View custom = builder.customView;
            ViewParent parent = custom.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(custom);
            }
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(custom);
                custom = scroll;
            }
            root.addView(custom, matchWidth());
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        if (builder.negativeText != null) {
            buttons.addView(button(context, builder, DialogAction.NEGATIVE, builder.negativeText,
                    builder.negativeColor, builder.negativeSelector));
        }
        if (builder.positiveText != null) {
            buttons.addView(button(context, builder, DialogAction.POSITIVE, builder.positiveText,
                    builder.positiveColor, builder.positiveSelector));
        }
        root.addView(buttons, matchWidth());

        setContentView(root);
    }

    private Button button(Context context, final Builder builder, final DialogAction action,
                          CharSequence text, ColorStateList color, int selector) {
        Button button = new Button(context);
        button.setText(text);
        if (color != null) {
            button.setTextColor(color);
        }
        if (selector != 0) {
            button.setBackgroundResource(selector);
        }
        button.setMinHeight(dp(context, 36));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (builder.callback != null) {
                    if (action == DialogAction.POSITIVE) {
                        builder.callback.onPositive(MaterialDialog.this);
                    } else {
                        builder.callback.onNegative(MaterialDialog.this);
                    }
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            }
        });
        return button;
    }

    private static LinearLayout.LayoutParams matchWidth() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static int dp(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /** Stand-in for MaterialDialog.ButtonCallback. */
    public static class ButtonCallback {
        public void onPositive(MaterialDialog dialog) {
        }

        public void onNegative(MaterialDialog dialog) {
        }
    }

    /** Stand-in for MaterialDialog.Builder. */
    public static class Builder {
        final Context context;
        Theme theme = Theme.LIGHT;
        CharSequence title;
        GravityEnum titleGravity = GravityEnum.START;
        Integer titleColor;
        CharSequence content;
        GravityEnum contentGravity = GravityEnum.START;
        Integer contentColor;
        View customView;
        boolean wrapInScrollView;
        CharSequence positiveText;
        CharSequence negativeText;
        ColorStateList positiveColor;
        ColorStateList negativeColor;
        int positiveSelector;
        int negativeSelector;
        Integer backgroundColor;
        ButtonCallback callback;
        boolean autoDismiss = true;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder theme(Theme theme) {
            this.theme = theme;
            return this;
        }

        public Builder title(int titleRes) {
            title = context.getText(titleRes);
            return this;
        }

        public Builder titleGravity(GravityEnum gravity) {
            titleGravity = gravity;
            return this;
        }

        public Builder titleColorRes(int colorRes) {
            titleColor = color(colorRes);
            return this;
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder content(int contentRes) {
            content = context.getText(contentRes);
            return this;
        }

        public Builder contentGravity(GravityEnum gravity) {
            contentGravity = gravity;
            return this;
        }

        public Builder contentColorRes(int colorRes) {
            contentColor = color(colorRes);
            return this;
        }

        public Builder positiveText(int textRes) {
            positiveText = context.getText(textRes);
            return this;
        }

        public Builder negativeText(int textRes) {
            negativeText = context.getText(textRes);
            return this;
        }

        public Builder positiveColor(int color) {
            positiveColor = ColorStateList.valueOf(color);
            return this;
        }

        public Builder negativeColor(int color) {
            negativeColor = ColorStateList.valueOf(color);
            return this;
        }

        /** The colour the theme gives the attribute. */
        public Builder negativeColorAttr(int colorAttr) {
            TypedArray a = context.obtainStyledAttributes(new int[]{colorAttr});
            try {
                ColorStateList resolved = a.getColorStateList(0);
                if (resolved != null) {
                    negativeColor = resolved;
                }
            } finally {
                a.recycle();
            }
            return this;
        }

        public Builder backgroundColorRes(int colorRes) {
            backgroundColor = color(colorRes);
            return this;
        }

        public Builder btnSelector(int selectorRes, DialogAction which) {
            if (which == DialogAction.POSITIVE) {
                positiveSelector = selectorRes;
            } else {
                negativeSelector = selectorRes;
            }
            return this;
        }

        public Builder callback(ButtonCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * This stub accepts a custom view together with content and shows the content above it.
         * The library throws IllegalStateException when both are set.
         */
        public Builder customView(View view, boolean wrapInScrollView) {
            customView = view;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** Whether a button click also dismisses the dialog (default true). */
        public Builder autoDismiss(boolean autoDismiss) {
            this.autoDismiss = autoDismiss;
            return this;
        }

        /** Builds the dialog and shows it. */
        public MaterialDialog show() {
            MaterialDialog dialog = new MaterialDialog(this);
            dialog.show();
            return dialog;
        }

        @SuppressWarnings("deprecation")
        private int color(int colorRes) {
            return context.getResources().getColor(colorRes);
        }
    }
}
