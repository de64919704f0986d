package instruments.glide

import com.bumptech.glide.annotation.GlideModule
import com.bumptech.glide.module.AppGlideModule

/**
 * основной модуль библиотеки Glide
 */
@GlideModule
class GlideAppModule : AppGlideModule()
