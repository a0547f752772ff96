package com.solvitra.truemobilehealth;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The app's Glide module, from which the build generates GlideApp.
 */
@GlideModule
public final class TrueMobileGlideModule extends AppGlideModule {
}
