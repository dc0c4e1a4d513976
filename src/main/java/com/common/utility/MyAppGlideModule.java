package com.common.utility;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Glide configuration for application
 */

public final class MyAppGlideModule extends AppGlideModule {}
