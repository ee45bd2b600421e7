/*
 * Shows one page of the widget guide: a description and an image, both read from a GuidePage.
 * newInstance stores the page in the argument bundle and onCreate reads it back. onCreateView
 * inflates the layout and binds the two views through ButterKnife, and onViewCreated fills them.
 * onDestroyView releases the bindings, so the view fields are usable only while the view exists.
 */
package com.alriro.weather.radar.weather.forecast.today.tomorrow.widget_guide;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatImageView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.alriro.weather.radar.weather.forecast.today.tomorrow.R;
import com.utility.DebugLog;

public class PagerWidgetGuideItem extends Fragment {
    Unbinder unbinder;
    @BindView(R.id.iv_step_of_guide)
    AppCompatImageView ivStepOfGuide;
    @BindView(R.id.tv_step_description)
    TextView tvStepDescription;
    private GuidePage guide;

    /**
     * The step goes in the bundle under "widgetGuide"; onCreate reads it with the same key, so both
     * must change together.
     */
    public static PagerWidgetGuideItem newInstance(GuidePage guide){
        Bundle bundle = new Bundle();
        bundle.putParcelable("widgetGuide", guide);
        PagerWidgetGuideItem item = new PagerWidgetGuideItem();
        item.setArguments(bundle);
        return item;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are restored when the fragment is recreated, so the page is read from them
        // rather than kept from newInstance.
        if(getArguments() != null){
            guide = getArguments().getParcelable("widgetGuide");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_widget_guide_item, container, false);
        // The Unbinder is kept so onDestroyView can clear the bound view fields.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        tvStepDescription.setText(guide.description);
        loadImage(getContext(), guide.imageRes, ivStepOfGuide);
    }

    /**
     * Glide loads the drawable by resource id and uses the same id as placeholder. dontAnimate
     * skips the fade-in, and IMMEDIATE priority puts this request ahead of queued loads. Any
     * exception is only logged.
     */
    public void loadImage(Context context, int res, ImageView imageView) {
        try {
            Glide
                    .with(context)
                    .load(Integer.valueOf(res))
                    .dontAnimate()
                    .placeholder(res)
                    .priority(Priority.IMMEDIATE)
                    .into(imageView);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // An Unbinder works once; a second unbind throws IllegalStateException.
        unbinder.unbind();
    }
}
