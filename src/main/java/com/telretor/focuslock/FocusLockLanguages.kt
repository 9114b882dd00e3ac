/*
 * Treats any tag starting with zh as Chinese, whatever its case or separator, for example ZH_tw.
 */
package com.telretor.focuslock

import java.util.Locale

fun focusLockUsesChinese(language: String): Boolean =
    language.replace('_', '-').lowercase(Locale.ROOT).startsWith("zh")
