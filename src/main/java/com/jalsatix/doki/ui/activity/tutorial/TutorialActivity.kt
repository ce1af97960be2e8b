/*
 * Runs the tutorial as four SlideFragment pages in a ViewPager, with a scrolling indicator, a skip
 * button and a next button. Next moves forward one page with animation until the last page, where
 * it acts like skip. Both buttons mark the tutorial as shown in UserConfig and open LoginActivity
 * in a fresh task. The activity listens for page changes only to relabel the next button.
 */
package com.jalsatix.doki.ui.activity.tutorial

import android.content.Intent
import android.os.Bundle
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.jalsatix.doki.R
import com.jalsatix.doki.helpers.UserConfig
import com.jalsatix.doki.ui.activity.intro.login.LoginActivity

import ru.tinkoff.scrollingpagerindicator.ScrollingPagerIndicator

class TutorialActivity : AppCompatActivity() , ViewPager.OnPageChangeListener{
    private lateinit var slidesFragmentAdapter : SlidesFragmentAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.tutotial_activity)
        val pagesList = mutableListOf<Fragment>()
        pagesList.add(SlideFragment.newInstance(R.drawable.photo_slide, R.string.tutorial_first_slide))
        pagesList.add(SlideFragment.newInstance(R.drawable.search_slide, R.string.tutorial_second_slide))
        pagesList.add(SlideFragment.newInstance(R.drawable.packet_slide, R.string.tutorial_third_slide))
        pagesList.add(SlideFragment.newInstance(R.drawable.tools_slide, R.string.tutorial_fourth_slide))
        slidesFragmentAdapter = SlidesFragmentAdapter(pagesList, supportFragmentManager)
        findViewById<ViewPager>(R.id.slidesViewPager).adapter = slidesFragmentAdapter
        findViewById<ViewPager>(R.id.slidesViewPager).addOnPageChangeListener(this)
        findViewById<ScrollingPagerIndicator>(R.id.indicator)
            .attachToPager(findViewById<ViewPager>(R.id.slidesViewPager))
        findViewById<AppCompatButton>(R.id.skipBtn).setOnClickListener {
            openNextActivity()
        }
        findViewById<Button>(R.id.nextBtn).setOnClickListener {
            // With four slides, count - 1 is 3, so pages 0 to 2 advance the pager and page 3
            // leaves the tutorial.
            if(findViewById<ViewPager>(R.id.slidesViewPager).currentItem <
                    slidesFragmentAdapter.count - 1){
                findViewById<ViewPager>(R.id.slidesViewPager).setCurrentItem(
                    findViewById<ViewPager>(R.id.slidesViewPager).currentItem + 1,
                    true)
            } else{
                openNextActivity()
            }
        }
    }

    fun openNextActivity(){
        // The shown flag is saved before navigating, so it is recorded whichever button led here.
        UserConfig.setTutorialShown(true)
        val login = Intent(this, LoginActivity::class.java)
        // Combined with CLEAR_TASK, this empties the current task before LoginActivity starts, so
        // pressing back from login does not return to the tutorial.
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
        startActivity(login)
    }

    override fun onPageScrollStateChanged(state: Int) {

    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

    }

    /**
     * Only pages 2 and 3 change the label. Reaching page 3 shows the begin action, and moving back
     * to page 2 restores the next label. Pages 0 and 1 keep whatever text is already set.
     */
    override fun onPageSelected(position: Int) {
        when(position){
            2 -> {
                findViewById<Button>(R.id.nextBtn).setText(R.string.next)
            }
            3 -> {
                findViewById<Button>(R.id.nextBtn).setText(R.string.begin_action)
            }
        }
    }
}
