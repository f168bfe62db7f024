package fr.welmevio.connectedpool.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import fr.welmevio.connectedpool.activities.BaseActivity;
import fr.welmevio.connectedpool.data_model.models.ConnectedGarden;
import fr.welmevio.connectedpool.data_model.models.ConnectedPool;
import fr.welmevio.connectedpool.data_model.products.Product;

/**
 * A page of a BaseActivity (main screens, demo screen). It works on its host's pool and garden,
 * and gives the host the title and background to show above it.
 */
public abstract class BaseFragment extends Fragment {

    public BaseActivity mActivity;

    public Product device;
    public ConnectedPool connectedPool;
    public ConnectedGarden connectedGarden;

    public Handler mStatusDetectHandler;
    public Runnable mStatusDetectRunnable;

    public boolean hasBeenRead = false;
    public boolean isFirstStatus = true;
    public boolean statusHasBeenDone = false;
    public boolean isResumed = false;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof BaseActivity) {
            mActivity = (BaseActivity) context;
            connectedPool = mActivity.connectedPool;
            connectedGarden = mActivity.connectedGarden;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        isResumed = true;
        if (mActivity != null) {
            connectedPool = mActivity.connectedPool;
            connectedGarden = mActivity.connectedGarden;
        }
    }

    @Override
    public void onPause() {
        isResumed = false;
        super.onPause();
    }

    /**
     * The header text shown by the host above this page.
     */
    public String getTitle() {
        return "";
    }

    /**
     * The drawable shown by the host behind this page, null for none.
     */
    public Integer getBackground() {
        return null;
    }

    /**
     * The screens opened from this page work on the device it selected.
     */
    @Override
    public void startActivityForResult(@NonNull Intent intent, int requestCode, Bundle options) {
        if (mActivity != null) mActivity.device = device;
        super.startActivityForResult(intent, requestCode, options);
    }

    @Override
    public void startActivity(@NonNull Intent intent, Bundle options) {
        if (mActivity != null) mActivity.device = device;
        super.startActivity(intent, options);
    }
}
