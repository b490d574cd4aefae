package com.solritra.murglar.common.glide;

import com.bumptech.glide.module.AppGlideModule;

/**
 * Модуль Glide приложения.
 */
public class MurglarGlideModule extends AppGlideModule {}
