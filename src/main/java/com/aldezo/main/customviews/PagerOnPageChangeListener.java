package com.aldezo.main.customviews;

import androidx.viewpager.widget.ViewPager;

/**
 * Package-private, with no members of its own beyond what it extends.
 */
interface PagerOnPageChangeListener extends ViewPager.OnPageChangeListener {}
