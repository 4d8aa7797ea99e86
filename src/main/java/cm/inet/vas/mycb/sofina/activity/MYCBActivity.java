/*
 * Base activity that gives its subclasses a pulsing wait indicator and toast helpers.
 * _startWaitLoaderAnimation hides the submit button behind the wait button and starts a handler
 * loop that alternates fade-in and fade-out every second. _stopWaitLoaderAnimation ends the loop
 * and brings the submit button back. Subclasses must assign wait, submit and both animations
 * before starting the loader.
 */
package cm.inet.vas.mycb.sofina.activity;

import android.content.Context;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.Toast;

import cm.inet.vas.mycb.sofina.R;

public class MYCBActivity extends AppCompatActivity{

    protected Animation animationFadeOut, animationFadeIn;

    protected Button wait;
    protected Button submit;

    /**
     * stopAnim ends the loop at its next tick; mustFadeIn chooses the direction of the next tick
     * and flips on each one.
     */
    protected boolean stopAnim = false;
    protected boolean mustFadeIn = false;

    protected Handler handler = new Handler();

    protected void _createAnimationStyles(Context context){
        animationFadeOut = AnimationUtils.loadAnimation(context, R.anim.fadeout);
        animationFadeIn = AnimationUtils.loadAnimation(context, R.anim.fadein);
    }


    protected void _startWaitLoaderAnimation(){
        submit.startAnimation(animationFadeOut);
        wait.startAnimation(animationFadeIn);
        stopAnim = false;
        mustFadeIn = true;
        _animateWaitLoader();
    }

    /**
     * Each run posts one Runnable 1000 ms ahead, and that Runnable calls this method again, so one
     * tick is pending at a time while stopAnim is false.
     */
    protected void _animateWaitLoader(){


        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if( ! stopAnim ) {

                    submit.setVisibility(View.GONE);

                    if (mustFadeIn) {
                        wait.setVisibility(View.INVISIBLE);
                        wait.startAnimation(animationFadeIn);
                    } else {
                        wait.startAnimation(animationFadeOut);
                    }

                    mustFadeIn = !mustFadeIn;

                    _animateWaitLoader();
                }
            }
        }, 1000);
    }

    protected void _stopWaitLoaderAnimation(){
        stopAnim = true;
        // Removing every pending callback cancels the next tick even before it would check
        // stopAnim.
        handler.removeCallbacksAndMessages(null);
        wait.startAnimation(animationFadeOut);
        wait.setVisibility(View.GONE);
        submit.startAnimation(animationFadeIn);
        submit.setVisibility(View.VISIBLE);
    }


    protected void _promptUser(int textResourceId){
        Toast.makeText(this, getResources().getString(textResourceId), Toast.LENGTH_LONG).show();
    }

    protected void _promptUser(String text){
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
