package com.torlaren.minhang.yuan.util;

import java.text.Collator;
import java.util.Locale;

/**
 * Turns names into lower-case pinyin for sorting. A Chinese character is placed among the first
 * characters of each syllable by comparing it with the zh_CN collator, which orders the common
 * characters by pinyin; the last boundary not after it gives its syllable. Each syllable keeps the
 * boundary of the JDK collation order and, where it differs, the one of the platform's ICU order
 * after it; the collator in use picks which.
 */
public class HanziToPinyin {

    /** Latin letters, digits and other characters below U+0100. */
    private static final int LATIN = 1;
    /** Chinese characters turned into pinyin. */
    private static final int PINYIN = 2;
    /** Anything else, e.g. a Chinese character outside the table or a symbol. */
    private static final int UNKNOWN = 3;

    public static class TokenTypeString {
        /** The lower-case pinyin/latin text used for sorting. */
        public String strTarget;
        /** Type of the first character: LATIN, PINYIN or UNKNOWN. */
        public int strType;
    }

    private static final String PINYINS = ""
            + "a ai an ang ao ba bai ban bang bao bei ben beng bi bian biao bie bin bing bo bu ca cai can cang cao "
            + "ce ceng cha chai chan chang chao che chen cheng chi chong chou chu chuai chuan chuang chui chun chuo"
            + " ci cong cou cu cuan cui cun cuo da dai dan dang dao de deng di dian diao die ding diu dong dou du "
            + "duan dui dun duo e en er fa fan fang fei fen feng fou fu ga gai gan gang gao ge gei gen geng gong "
            + "gou gu gua guai guan guang gui gun guo ha hai han hang hao he hei hen heng hong hou hu hua huai huan"
            + " huang hui hun huo ji jia jian jiang jiao jie jin jing jiong jiu ju juan jue jun ka kai kan kang kao"
            + " ke ken keng kong kou ku kua kuai kuan kuang kui kun kuo la lai lan lang lao le lei leng li lia lian"
            + " liang liao lie lin ling liu long lou lu lv luan lve lun luo ma mai man mang mao me mei men meng mi "
            + "mian miao mie min ming miu mo mou mu na nai nan nang nao ne nei nen neng ni nian niang niao nie nin "
            + "ning niu nong nu nv nuan nve nuo o ou pa pai pan pang pao pei pen peng pi pian piao pie pin ping po "
            + "pou pu qi qia qian qiang qiao qie qin qing qiong qiu qu quan que qun ran rang rao re ren reng ri "
            + "rong rou ru ruan rui run ruo sa sai san sang sao se sen seng sha shai shan shang shao she shen sheng"
            + " shi shou shu shua shuai shuan shuang shui shun shuo si song sou su suan sui sun suo ta tai tan tang"
            + " tao te teng ti tian tiao tie ting tong tou tu tuan tui tun tuo wa wai wan wang wei wen weng wo wu "
            + "xi xia xian xiang xiao xie xin xing xiong xiu xu xuan xue xun ya yan yang yao ye yi yin ying yo yong"
            + " you yu yuan yue yun za zai zan zang zao ze zei zen zeng zha zhai zhan zhang zhao zhe zhen zheng zhi"
            + " zhong zhou zhu zhua zhuai zhuan zhuang zhui zhun zhuo zi zong zou zu zuan zui zun zuo";

    /** First character of each syllable in the JDK order, then the ICU one where it differs. */
    private static final String UNIHANS = ""
            + "啊阿 埃哎 鞍安 肮 凹 芭八 白 斑扳 邦 苞包 杯卑 奔 崩 逼 鞭边 标 鳖憋 彬宾 兵冰 玻拨 哺补 擦 猜 餐参 苍仓 操 厕册 层 插叉 拆 搀 昌 超抄 车 郴 撑称 吃 充 抽 初出 "
            + "揣 川 疮 吹 春 戳 疵 聪匆 凑 粗 蹿 摧崔 村 磋搓 搭 呆 耽丹 当 刀 德 蹬灯 堤低 颠甸 碉刁 跌爹 丁 丢 东 兜都 督 端 堆 墩吨 掇多 蛾讹 恩 而儿 发 藩帆 坊方 菲飞 "
            + "芬分 丰 否 夫肤 噶嘎 该 干甘 冈 篙皋 哥戈 给 根 耕庚 工 钩勾 辜估 刮瓜 乖 棺关 光 瑰归 辊 锅郭 哈 骸咳 酣 夯 壕毫 呵喝 嘿黑 痕 哼亨 轰 喉侯 呼 花 槐怀 欢环 荒 灰"
            + " 荤昏 豁 击讥 嘉加 歼奸 僵江 蕉交 揭阶 巾 荆京 炯 揪纠 鞠居 捐娟 撅 均军 喀咖 开 刊 康 考 坷苛 肯 坑吭 空 抠 枯 夸 块 宽 匡 亏 坤 括扩 垃 莱来 蓝兰 琅郎 捞 乐肋"
            + " 雷勒 棱 厘 俩 联连 粮良 撩 列 琳拎 玲灵 溜 龙 楼娄 芦卢 驴 峦孪 掠 抡 萝罗 妈 埋 瞒蛮 芒忙 猫 么 玫没 门 萌 眯 棉眠 苗 蔑灭 民 明名 谬 摸 谋牟 拇母 拿 氖乃 "
            + "南男 囊 挠 呢 馁 嫩 能 妮 蔫拈 娘酿 鸟 捏 您 柠宁 牛 脓农 奴 女 暖 虐疟 挪 哦 欧沤 啪趴 拍 攀潘 乓 抛 呸 喷 砰抨 坯批 篇偏 飘 撇 拼 乒 坡 剖 扑仆 期七 掐 牵千"
            + " 枪呛 橇悄 切且 钦亲 青 琼穷 秋丘 趋区 圈 缺 裙 然 瓤 饶 惹 壬人 扔 日 戎茸 揉柔 茹如 软阮 蕊 闰 若 撒 腮塞 三 桑 搔 瑟色 森 僧 莎杀 筛 珊山 墒伤 梢捎 奢 砷申 "
            + "声升 师尸 收 蔬书 刷 摔衰 栓拴 霜双 谁 吮 说 斯丝 松 搜 苏 酸 虽 孙 蓑唆 塌他 胎 坍 汤 掏涛 特 藤疼 梯剔 天 挑 贴帖 厅 通 偷 凸 湍 推 吞 拖托 挖 歪 豌弯 汪 "
            + "威危 瘟温 嗡翁 挝 巫乌 昔夕 瞎虾 掀先 相乡 萧哮 楔些 薪心 星 兄凶 休 墟吁 轩 靴削 勋 压丫 焉烟 殃央 邀妖 椰掖 一 茵因 英应 哟 拥佣 幽优 迂 鸳冤 曰 耘晕 匝 栽灾 咱 "
            + "赃 遭 责则 贼 怎 增 扎 摘斋 瞻沾 樟张 招 遮 珍贞 蒸争 芝之 中 舟州 珠朱 抓 拽 专 桩妆 锥追 谆 捉卓 兹孜 鬃宗 邹 租 钻 嘴 尊 昨";

    /** The last common character of the last syllable (zuo): JDK order, ICU order. */
    private static final String LAST_CANDIDATES = "\u5ea7\u505a";

    private static final String[] sPinyins = PINYINS.split(" ");
    private static final String[] sBoundaries;
    private static final String sLast;
    private static final Collator sCollator = Collator.getInstance(Locale.CHINA);

    static {
        // ICU (the platform) orders every Chinese character by pinyin, so the rare U+5416 comes
        // before U+963F there; the JDK orders only the common ones and puts U+5416 after them.
        int pick = sCollator.compare("\u5416", "\u963f") < 0 ? 1 : 0;
        String[] cands = UNIHANS.split(" ");
        sBoundaries = new String[cands.length];
        for (int i = 0; i < cands.length; i++) {
            sBoundaries[i] = String.valueOf(cands[i].charAt(Math.min(pick, cands[i].length() - 1)));
        }
        sLast = LAST_CANDIDATES.substring(pick, pick + 1);
    }

    /**
     * Pinyin of one Chinese character, or null when it is not one the table covers.
     */
    private static String getPinyin(char c) {
        if (c < '\u4e00' || c > '\u9fa5') {
            return null;
        }
        String s = String.valueOf(c);
        synchronized (sCollator) {
            if (sCollator.compare(s, sBoundaries[0]) < 0 || sCollator.compare(s, sLast) > 0) {
                return null;
            }
            int lo = 0;
            int hi = sBoundaries.length - 1;
            // The last boundary that is not after the character.
            while (lo < hi) {
                int mid = (lo + hi + 1) / 2;
                if (sCollator.compare(s, sBoundaries[mid]) >= 0) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            return sPinyins[lo];
        }
    }

    /**
     * The whole name as lower-case text for sorting: Chinese characters as pinyin, other
     * characters as they are, white space dropped. strType is the type of the first character.
     */
    public static TokenTypeString getFullTokenLowerString(String fullName) {
        TokenTypeString result = new TokenTypeString();
        StringBuilder sb = new StringBuilder();
        int type = 0;
        if (fullName != null) {
            for (int i = 0; i < fullName.length(); i++) {
                char c = fullName.charAt(i);
                if (Character.isWhitespace(c)) {
                    continue;
                }
                int t;
                if (c < 256) {
                    t = LATIN;
                    sb.append(c);
                } else {
                    String py = getPinyin(c);
                    if (py != null) {
                        t = PINYIN;
                        sb.append(py);
                    } else {
                        t = UNKNOWN;
                        sb.append(c);
                    }
                }
                if (type == 0) {
                    type = t;
                }
            }
        }
        result.strTarget = sb.toString().toLowerCase(Locale.ENGLISH);
        result.strType = type == 0 ? UNKNOWN : type;
        return result;
    }
}
