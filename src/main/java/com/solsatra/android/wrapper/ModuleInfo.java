package com.solsatra.android.wrapper;

/**
 * A game module: an activity whose data is drawn for dataWidth x dataHeight, and how that data fits
 * the screen.
 */
final class ModuleInfo
{
    String className;
    int dataWidth;
    int dataHeight;
    int canvasWidth;
    int canvasHeight;
    float scaleX;
    float scaleY;
    int translateX;
    int translateY;

    ModuleInfo(String className, int dataWidth, int dataHeight)
    {
        this.className = className;
        this.dataWidth = dataWidth;
        this.dataHeight = dataHeight;
        // The canvas starts at the data size until a profile row changes it.
        this.canvasWidth = dataWidth;
        this.canvasHeight = dataHeight;
    }

    /**
     * Fits the data size to a w x h screen.
     */
    void match(int w, int h, boolean equals)
    {
        fit(dataWidth, dataHeight, w, h, equals);
    }

    /**
     * Fits the canvas size, as a profile row has set it, to a w x h screen.
     */
    void adjustFor(int w, int h, boolean equals)
    {
        fit(canvasWidth, canvasHeight, w, h, equals);
    }

    /**
     * With equals the aspect is kept at the largest scale that fits, and the picture is centred:
     * 800x480 on 1280x720 is scale 1.5, covering 1200x720 from x 40. Otherwise each axis fills its
     * side.
     */
    private void fit(int width, int height, int w, int h, boolean equals)
    {
        scaleX = (float)w / width;
        scaleY = (float)h / height;
        if(equals)
        {
            scaleX = Math.min(scaleX, scaleY);
            scaleY = scaleX;
        }
        // The centring offset is cut to int. 480x800 on 1280x720 with equals is scale 0.9,
        // covering 432x720 from x 424.
        translateX = (int)(w - width * scaleX) / 2;
        translateY = (int)(h - height * scaleY) / 2;
    }

    /**
     * The index of the last group step that the fit reaches, or -1. The fit is how far, in percent,
     * the scale strays from 1:1, so lower groups are the better fits: scale 1.5 is 50, and 0.6 is 40.
     */
    int getGroup()
    {
        // The worse axis decides: scales 1.5 and 1.2 give a fit of 50.
        float fit = Math.max(Math.abs(scaleX - 1), Math.abs(scaleY - 1)) * 100;
        int group = -1;
        for(int i = 0; i < ScreenLayout.groups.length; i++)
        {
            // epsilon lets a fit that float arithmetic leaves just under a step still reach it, as
            // 0.6 can give 39.99998 for a step of 40.
            if(fit >= ScreenLayout.groups[i] - ScreenLayout.epsilon)
            {
                group = i;
            }
        }
        return group;
    }
}
