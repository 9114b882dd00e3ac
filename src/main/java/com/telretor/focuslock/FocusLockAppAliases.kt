/*
 * Turns an app's package name and launcher label into a short display name. aliasOrNull first
 * tries the ordered rule list and returns the Chinese or English brand depending on the language.
 * Otherwise it shortens the label with shortLabel and rejects any result that equals the package
 * name or looks like one. alias adds the trimmed package name as the last fallback, so it never
 * returns null. The three private regexes at the end are shared by aliasOrNull and shortLabel.
 */
package com.telretor.focuslock

/**
 * 常用应用的友好名称映射。
 *
 * 许多应用的系统启动标签里塞满了副标题或营销词（如「微信 - 即时通讯」）。
 * 这里对已知包名给出统一的品牌名，其余则从标签中裁掉副标题与版本后缀。
 */
object FocusLockAppAliases {
    /**
     * english defaults to chinese, so entries such as QQ show the same name in both languages.
     */
    private data class Rule(
        val pattern: Regex,
        val chinese: String,
        val english: String = chinese,
    )

    /**
     * Order matters because the first match wins. Patterns ending in ($|[:.]) also match
     * sub-packages and process names such as com.tencent.mobileqq:tool, while the others need the
     * exact package.
     */
    private val rules = listOf(
        // 即时通讯 / 社交
        Rule(Regex("^com\\.tencent\\.mobileqq($|[:.])"), "QQ"),
        Rule(Regex("^com\\.tencent\\.tim$"), "TIM"),
        Rule(Regex("^com\\.tencent\\.mm$"), "微信", "WeChat"),
        Rule(Regex("^com\\.tencent\\.wework$"), "企业微信", "WeCom"),
        Rule(Regex("^com\\.alibaba\\.android\\.rimet$"), "钉钉", "DingTalk"),
        Rule(Regex("^com\\.sina\\.weibo($|[:.])"), "微博", "Weibo"),
        Rule(Regex("^com\\.xingin\\.xhs$"), "小红书", "Xiaohongshu"),
        Rule(Regex("^com\\.zhihu\\.android$"), "知乎", "Zhihu"),
        Rule(Regex("^com\\.douban\\.frodo$"), "豆瓣", "Douban"),

        // 短视频 / 视频
        Rule(Regex("^com\\.ss\\.android\\.ugc\\.aweme($|[.:])"), "抖音", "Douyin"),
        Rule(Regex("^com\\.ss\\.android\\.ugc\\.live$"), "抖音", "Douyin"),
        Rule(Regex("^com\\.smile\\.gifmaker$"), "快手", "Kuaishou"),
        Rule(Regex("^com\\.kuaishou\\.nebula$"), "快手", "Kuaishou"),
        Rule(Regex("^tv\\.danmaku\\.bili($|[.:])"), "B站", "Bilibili"),
        Rule(Regex("^com\\.qiyi\\.video$"), "爱奇艺", "iQIYI"),
        Rule(Regex("^com\\.youku\\.phone$"), "优酷", "Youku"),
        Rule(Regex("^com\\.tencent\\.qqlive$"), "腾讯视频", "Tencent Video"),
        Rule(Regex("^com\\.hunantv\\.imgo\\.activity$"), "芒果TV", "Mango TV"),

        // 购物 / 生活
        Rule(Regex("^com\\.taobao\\.taobao$"), "淘宝", "Taobao"),
        Rule(Regex("^com\\.taobao\\.idlefish$"), "闲鱼", "Xianyu"),
        Rule(Regex("^com\\.taobao\\.trip$"), "飞猪", "Fliggy"),
        Rule(Regex("^com\\.tmall\\.wireless$"), "天猫", "Tmall"),
        Rule(Regex("^com\\.jingdong\\.app\\.mall$"), "京东", "JD"),
        Rule(Regex("^com\\.xunmeng\\.pinduoduo$"), "拼多多", "Pinduoduo"),
        Rule(Regex("^com\\.eg\\.android\\.AlipayGphone$"), "支付宝", "Alipay"),
        Rule(Regex("^com\\.sankuai\\.meituan($|[.:])"), "美团", "Meituan"),
        Rule(Regex("^com\\.dianping\\.v1$"), "大众点评", "Dianping"),
        Rule(Regex("^com\\.sdu\\.didi\\.psnger$"), "滴滴", "DiDi"),

        // 音乐 / 阅读
        Rule(Regex("^com\\.tencent\\.qqmusic$"), "QQ音乐", "QQ Music"),
        Rule(Regex("^com\\.netease\\.cloudmusic$"), "网易云音乐", "NetEase Cloud Music"),
        Rule(Regex("^com\\.kugou\\.android$"), "酷狗音乐", "Kugou"),
        Rule(Regex("^com\\.tencent\\.weread$"), "微信读书", "WeRead"),

        // 工具 / 浏览器
        Rule(Regex("^com\\.baidu\\.searchbox$"), "百度", "Baidu"),
        Rule(Regex("^com\\.baidu\\.BaiduMap$"), "百度地图", "Baidu Maps"),
        Rule(Regex("^com\\.autonavi\\.minimap$"), "高德地图", "Amap"),
        Rule(Regex("^com\\.UCMobile$"), "UC浏览器", "UC Browser"),
        Rule(Regex("^com\\.tencent\\.mtt$"), "QQ浏览器", "QQ Browser"),

        // 资讯
        Rule(Regex("^com\\.ss\\.android\\.article\\.news$"), "今日头条", "Toutiao"),
        Rule(Regex("^com\\.ss\\.android\\.article\\.video$"), "西瓜视频", "Xigua Video"),
        Rule(Regex("^com\\.tencent\\.news$"), "腾讯新闻", "Tencent News"),
    )

    /** 已知 App 的友好名称。找不到友好名称时回退到去空白的包名。 */
    fun alias(packageName: String, label: String?, language: String = "zh-CN"): String =
        aliasOrNull(packageName, label, language) ?: packageName.trim()

    /** 命中规则返回统一品牌名，否则返回裁剪后的 label；都不可用时返回 null。 */
    fun aliasOrNull(packageName: String, label: String?, language: String = "zh-CN"): String? {
        val pkg = packageName.trim()
        val rule = rules.firstOrNull { it.pattern.containsMatchIn(pkg) }
        // The rule's Chinese name is used only when focusLockUsesChinese accepts the language.
        if (rule != null) return if (focusLockUsesChinese(language)) rule.chinese else rule.english

        val cleanLabel = label?.trim().orEmpty()
        // The label is skipped if it is blank, equals the package, or is a dotted identifier such
        // as com.example.app.
        if (cleanLabel.isNotEmpty() && cleanLabel != pkg && !packageLike.matches(cleanLabel)) {
            // 把「微博 - 热搜」这种副标题、版本后缀裁到品牌名部分。
            val short = shortLabel(label)
            // The shortened result is checked again because trimming can leave a package-like
            // fragment.
            if (short.isNotEmpty() && short != pkg && !packageLike.matches(short)) return short
        }
        // null lets alias fall back to the package name.
        return null
    }

    /**
     * Cuts everything from the first subtitle delimiter, then strips at most two trailing version
     * suffixes.
     */
    fun shortLabel(label: String?): String {
        // 例：「微信 - 即时通讯、效率工具」→「微信」
        val cleaned = label?.trim().orEmpty()
        if (cleaned.isEmpty()) return ""
        var out = subtitle.replace(cleaned, "").trim()
        // Trace for "抖音极速版": out is "抖音极速版", next is "抖音", and the first pass commits "抖音". The
        // second pass finds nothing new, so the result is "抖音".
        var next = versionSuffix.replace(out, "").trim()
        // 继续剥离版本后缀，但不会剥成空串
        repeat(2) {
            // A strip that empties the text is never committed, so "Lite" stays "Lite".
            if (next.isNotEmpty() && next != out) {
                val stripped = versionSuffix.replace(next, "").trim()
                out = next
                next = stripped
            }
        }
        // The subtitle regex can eat the whole label when it starts with a delimiter, for example
        // "(Beta)". In that case the original trimmed label is returned.
        return out.ifEmpty { cleaned }
    }

    /**
     * Matches from the first dash, dot, bar, colon, comma, slash or opening bracket to the end,
     * along with the spaces before it.
     */
    private val subtitle = Regex("""\s*[-–—·|｜:：,，/（(【\[].*$""")
    /**
     * The lookbehind strips Lite/App/APP only when no Latin letter precedes it, so "MyApp" is kept
     * but "微信App" becomes "微信". Matching ignores case.
     */
    private val versionSuffix = Regex("""\s*(极速版|短视频|正式版|官方版|客户端|国际版|HD版?|(?<![A-Za-z])(?:Lite|App|APP))\s*$""", RegexOption.IGNORE_CASE)
    /**
     * Requires at least two dot-separated segments, with the first one starting with a letter.
     */
    private val packageLike = Regex("""^[A-Za-z][A-Za-z0-9_]*(\.[A-Za-z0-9_]+)+$""")
}
