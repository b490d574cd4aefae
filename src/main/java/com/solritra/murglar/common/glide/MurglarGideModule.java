package com.solritra.murglar.common.glide;

import module.BaseGlideModule;

/**
 * Модуль Glide приложения.
 */
public class MurglarGideModule extends BaseGlideModule {}
