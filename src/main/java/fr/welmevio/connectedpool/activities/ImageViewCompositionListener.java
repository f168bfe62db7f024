package fr.welmevio.connectedpool.activities;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.LottieListener;

/**
 * Shows a loaded Lottie composition in the activity's image view and plays it.
 */
class ImageViewCompositionListener implements LottieListener<LottieComposition> {
    final StepByStepPressureSensorSetupActivity activity;

    ImageViewCompositionListener(StepByStepPressureSensorSetupActivity activity) {
        this.activity = activity;
    }

    /**
     * The loaded composition is set on the activity's image view first, so playAnimation has
     * frames to run.
     */
    public void onResult(LottieComposition result) {
        this.activity.imageView.setComposition(result);
        this.activity.imageView.playAnimation();
    }
}
