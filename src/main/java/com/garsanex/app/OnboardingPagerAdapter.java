/*
 * Supplies a ViewPager with onboarding pages, each inflated from view_onboarding with a title and
 * an image chosen by position. instantiateItem adds the inflated view to the container and returns
 * that same view as the page key. That is why destroyItem removes the key directly and
 * isViewFromObject compares by identity.
 */
package com.garsanex.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.viewpager.widget.PagerAdapter;

public class OnboardingPagerAdapter extends PagerAdapter
{
    private final Context context;

    OnboardingPagerAdapter(Context context)
    {
        this.context = context;
    }

    /**
     * Positions 0 to 2 each have their own step image. The fourth page, position 3, falls through
     * to the error icon.
     */
    private int getPageIcon(int position)
    {
        switch (position)
        {
            case 0:
                return R.drawable.step_upload_intro_3;
            case 1:
                return R.drawable.step_move_intro_4;
            case 2:
                return R.drawable.step_share_intro_5;
        }

        return R.drawable.ic_error_white_24dp;
    }

    /**
     * Position 3, like any other unlisted position, gets the create-account title.
     */
    public String getPageTitle(int position)
    {
        switch (position)
        {
            case 0:
                return context.getString(R.string.txt_welcome_to_garsanex);
            case 1:
                return context.getString(R.string.txt_drag_and_drop);
            case 2:
                return context.getString(R.string.txt_private_link_sharing);
        }

        return context.getString(R.string.txt_create_an_account);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        container.removeView((View) object);
    }

    @Override
    public int getCount()
    {
        // Four pages, one more than the three step images, so the last page shows the fallback
        // title and icon.
        return 4;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        LayoutInflater inflater = LayoutInflater.from(context);

        // attachToRoot is false, so inflate returns the page layout itself; the explicit addView
        // below then attaches it.
        View layout = inflater.inflate(R.layout.view_onboarding, container, false);

        TextView tv = layout.findViewById(R.id.onboarding_title);

        tv.setText(getPageTitle(position));

        ((ImageView) layout.findViewById(R.id.onboarding_image)).setImageDrawable(AppCompatResources.getDrawable(context, getPageIcon(position)));

        container.addView(layout);

        return layout;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return object == view;
    }
}
