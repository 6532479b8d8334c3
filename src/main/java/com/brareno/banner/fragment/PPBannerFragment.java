/*
 * Shows a queue of banners one at a time, taken from a JSON list in the "banners" argument and
 * saved back there so the remaining queue survives recreation. onActivityCreated starts
 * showBanner, which displays the head of the list either as an image or as an HTML page in the
 * inherited web view. Each back press stores an optional hide period, drops the head and shows the
 * next banner. Once the list is empty, the screen closes with RESULT_OK.
 */
package com.brareno.banner.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.brareno.R;
import com.brareno.banner.PPBanner;
import com.brareno.banner.api.model.Banner;
import com.brareno.banner.internal.PPBannerImpl;
import com.brareno.base.fragment.PPWebCloseFragment;
import com.brareno.base.logger.PPLogger;
import com.brareno.base.logger.PPLoggerFactory;
import com.brareno.base.manager.PPGsonManager;
import com.brareno.base.util.PPDateUtil;
import com.brareno.base.util.PPDialogUtil;
import com.brareno.base.util.PPImageUtil;
import com.brareno.base.util.PPWebUtil;
import com.brareno.network.api.model.YN;

import java.util.ArrayList;

/**
 * 배너 표시를 위한 fragment
 */
public class PPBannerFragment extends PPWebCloseFragment {

    private static PPLogger logger = PPLoggerFactory.getLogger(PPBanner.class);

    /**
     * Banners still to show, with the head being the one on screen; removing from it in
     * isBackPressed is what advances the queue.
     */
    private ArrayList<Banner> bannerList;
    /**
     * Banner currently displayed, or null once the list is used up; read by the click handler, the
     * back handler and link routing.
     */
    private Banner            banner;

    /**
     * 이미지 view
     */
    private ImageView imageView;

    /**
     * 하루 동안 보지 않기 checkbox
     */
    private CheckBox cbTodayHide;

    @Override
    public int getContentLayout() {
        return R.layout.pp_frag_banner;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the remaining list rather than the initial one, so banners already dismissed are
        // not shown again after recreation.
        getArguments().putString("banners", PPGsonManager.getInstance().toJson(bannerList));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a banners argument there is nothing to show, so the screen ends at once with
        // success.
        if (getArguments().containsKey("banners")) {
            logger.d("banners : %s", getArguments().getString("banners"));
            bannerList = PPGsonManager.getInstance().fromJson(getArguments().getString("banners"),
                    new TypeToken<ArrayList<Banner>>() {
                    }.getType());
        } else {
            onSuccess();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        imageView  = (ImageView) view.findViewById(R.id.pp_image);
        cbTodayHide = (CheckBox) view.findViewById(R.id.pp_cb_today_hide);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        imageView.setOnClickListener(this);

        // Runs here rather than in onCreate because it needs the views found in onViewCreated.
        showBanner();
    }

    private void showBanner() {
        banner = getBanner();

        // A null or empty list finishes the screen with success.
        if (banner == null) {
            onSuccess();
        } else {
            // Resets both display surfaces and the page address left by the previous banner before
            // the next one is drawn.
            webView.setVisibility(View.GONE);
            webView.clearHistory();
            address = null;
            webView.loadUrl(null);
            imageView.setVisibility(View.GONE);
            imageView.setImageDrawable(null);
            imageView.setOnClickListener(null);

            // 하루 동안 보지 않기
            if (banner.getHideDays() == 0) {
                cbTodayHide.setVisibility(View.INVISIBLE);
            } else {
                cbTodayHide.setVisibility(View.VISIBLE);
                cbTodayHide.setChecked(false);

                long hideDays = banner.getHideDays();
                if (hideDays == 1) {
                    cbTodayHide.setText(getString(R.string.pp_banner_hide_today));
                } else {
                    cbTodayHide.setText(getString(R.string.pp_banner_hide_n_day, hideDays));
                }
            }

            // Any code other than IMG is shown as an HTML page from the banner's html URL.
            if (banner.getAppBannerCd().equals("IMG")) {
                progressBar.setVisibility(View.VISIBLE);
                imageView.setVisibility(View.VISIBLE);

                PPImageUtil.displayImageBanner(banner.getImgUrl(), imageView, new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        // Confirming the error dialog calls showBanner again, which retries the
                        // same head banner since nothing was removed.
                        PPDialogUtil.makeConfirmDialog(getActivity(), getString(R.string.pp_banner_error_image),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        showBanner();
                                    }
                                });
                    }
                });
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the field at click time; an empty link makes the tap do nothing.
                        String url = banner.getLinkUrl();
                        if (!TextUtils.isEmpty(url)) {
                            shouldOverrideUrlLoading(webView, url);
                        }
                    }
                });

            } else {
                webView.setVisibility(View.VISIBLE);
                webView.loadUrl(banner.getHtmlUrl());
            }
        }
    }

    @Override
    public boolean isBackPressed() {
        if (banner == null) {
            showBanner();
        } else {
            // The option is only honoured when it was shown and checked; the stored end day is the
            // banner's hide-day count ahead, as computed by getNextNDay, e.g. 3 gives the day
            // three days on.
            if (banner.getHideDays() != 0 && cbTodayHide.isChecked()) {
                long invalidDay = PPDateUtil.getNextNDay(banner.getHideDays());
                ((PPBannerImpl) PPBanner.Factory.getInstance()).addBannerTodayHide(banner.getAppBannerId(), invalidDay);
            }

            // Dropping the head and then calling showBanner shows the next banner or, if none
            // remain, finishes with success.
            bannerList.remove(banner);
            showBanner();
        }
        return false;
    }

    @Override
    protected boolean shouldOverrideUrlLoading(WebView view, String url) {
        boolean ret = true;

        // Only URLs the base class leaves unhandled are routed here; the result stays true except
        // when the URL equals the page address with http switched to https, which then loads in
        // place.
        if (!super.shouldOverrideUrlLoading(view, url)) {
            // An image banner has no page address.
            if (address != null && url.equals(address.replaceFirst("http://", "https://"))) {
                ret = false;
            } else if (banner.getInnerWebViewYn() == YN.Y) {
                PPWebUtil.openUrlInnerView(context, url);
            } else {
                PPWebUtil.openUrlView(context, url);
            }
        }

        return ret;
    }

    private void onSuccess() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    private Banner getBanner() {
        // Returns the head of the queue without removing it.
        return bannerList == null || bannerList.isEmpty() ? null : bannerList.get(0);
    }

}
