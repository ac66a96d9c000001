/*
 * Holds the game's fixed Chinese display text and text colors as static members, with no state
 * beyond a few shared arrays. Callers fetch each string, string array or char array when they need
 * it. Most methods build a fresh array on every call. mainMenuItems, loadProgressLabels and
 * saveProgressLabels are single shared arrays, so a change made through one caller is seen by all
 * of them. aboutLines is the only member that reads from outside the class: it takes two
 * application properties from the running RPGMIDlet instance.
 */
package unnamed;

import current.RPGMIDlet;

public final class GameStrings {
    // 全角数字0
	static char fullWidthZero = '０';
	
	// 全角数字
	static char[] fullWidthDigits() {
		// Eleven characters: index d (0 to 9) holds the full-width form of digit d, and index 10
		// holds a full-width space. For example, digit 7 maps to index 7, '７'.
		return "０１２３４５６７８９　".toCharArray();
	}

	// 是
    static String yesText() {
		return "是";
	}
	
	// 否
    static String noText() {
		return "否";
	}
	
	// 请按任意键离开
	static String pressAnyKeyText() {
		return "请按任意键离开";
	}
	
	// 主菜单
	public static String[] mainMenuItems = {"开始冒险", "读取进度", "系统设定", "离开冒险"};
	
	// 系统菜单
	public static String[] systemMenuItems() {
		// Unlike mainMenuItems, this builds a new array on every call, so callers may edit the
		// result freely.
		return new String[] {"音乐", "音量大小", "操作说明", "制作人员", "版本说明", "储存进度", "离开游戏"};
	}
	
	public static int[] textColors() {
		// Seventeen 0xRRGGBB values with no alpha byte, and a new array on each call. An index
		// above 16 has no entry and throws ArrayIndexOutOfBoundsException.
		int[] colors = {
            // #0: Orange
			0xFF9900, 
			
            // #1: Yellow
			0xFFFF00,

			// #2: White
            0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF,
			
			// #8: Yellow
			0xFFFF00, 
			
            // #9: White
			0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
		};
		return colors;
	}
	
	// 本回结束
	static String[] chapterEndMessages() {
		// Lines are pre-broken at nine characters or fewer, and one sentence runs across several
		// elements, so the order of the elements matters.
		return new String[] {
            "恭喜您完成本回攻略",
			"第二章第七回已经结",
			"束。 ",
			"为接续第八回冒险，", 
			"现在将为您保存破关",
			"记录。"
		};
	}
	
	// 询问是否覆盖旧记录
	static String[] overwriteRecordPrompt() {
	    String[] lines = new String[2];
        lines[0] = "手机内已有破关记录";
        lines[1] = "是否将旧记录覆盖？";
        return lines;
    }
	
	// 储存完成
	static String[] saveCompletedMessage() {
        String[] lines = {"破关记录已保存！"};
		return lines;
	}
	
	// 进入第八回前的提醒
	static String[] eighthSaveConfirm1() {
        String[] lines = {
			"请注意：在进入第八",
			 "回之前，请勿删除本",
			"游戏，否则进度无法",
			 "保存至下一回。！"
        };
        return lines;
    }
	
	// 旧记录未被覆盖
	static String[] eighthSaveConfirm2() {
        // Uses the same nine-character line breaks as the other multi-line messages; the three
        // elements form one sentence read in order.
        String[] lines = new String[3];
        lines[0] = "旧记录未被覆盖，破";
 		lines[1] = "关记录将维持原来状";
 		lines[2] = "态。";
        return lines;
    }
	
	// 请按任意键离开游戏
	static String pressAnyKeyToQuitText() {
		return "请按任意键离开游戏";
	}

	// 物品的数目，"/n" 为数目的位置
    static char[] itemsPresentText() {
		// The marker is a slash followed by the letter n, not a newline escape. toCharArray
		// returns a new array per call, so a caller's edits never reach later calls.
		return "目前有/n项物品".toCharArray();
	}
	
	// 没有这项物品
    static char[] noSuchItemText() {
		return "您目前没有这项物品".toCharArray();
	}
	
	// 购入太多物品
    static char[] tooManyItemsText() {
		return "您这项物品太多了".toCharArray();
	}
	
	// 你没有钱喔
    static char[] noMoneyText() {
		return "您没有钱喔".toCharArray();
	}
	
	// 售出物品询问
    static String confirmSellPrompt() {
		return "是否要卖出";
	}
	
	// 购入物品询问
    static String confirmBuyPrompt() {
		return "是否要买入";
	}

	// 版本说明: 游戏名称、版本及描述
	public static String[] aboutLines() {
		// Returns ten lines: a leading blank, the title, "v" plus MIDlet-Version,
		// MIDlet-Description, then six blanks. getAppProperty returns null for a missing
		// attribute, which would give "vnull" and a null element. RPGMIDlet.instance must already
		// be assigned, or this throws NullPointerException.
		return new String[] {
            "",
			"天卦伏魔录4-深雪之城",
			"v" + RPGMIDlet.instance.getAppProperty("MIDlet-Version"),
			RPGMIDlet.instance.getAppProperty("MIDlet-Description"),
			"",
			"", "", "", "",
			""
		};
	}
	
	// 制作群
	public static String[] creditsLines() {
		// Each role heading is followed by one or more name lines and then a blank spacer. The
		// last four entries hold the team and rights lines, with the year written in full-width
		// digits.
		String[] c = new String[] {
			"制作总监",
            "丁一",
			"",
			"制作副总监",
            "丁二",
			"",
			"企划监制",
            "丁三",
			"",
			"主企划",
            "丁四",
			"",
			"战斗协力",
            "丁五",
			"",
			"剧本协力",
            "丁六",
			"",
			"技术、专案管理",
            "丁七",
			"",
			"视觉设计",
            "丁八、丁九",
			"丁十、方一",
			"方二",
			"",
			"音乐",
            "方三、方四",
			"",
			"主程式",
            "方五、方六",
			"方七",
			"",
			"测试人员",
            "方八、方九",
			"",
			"",
			"行销",
            "方十、石一",
			"石二、石三",
			"石四、石五",
			"丁六",
			"",
			"示范互动娱乐",
            "开发团队",
			"２０１０",
			"版权所有"
		};
		return c;		
	}

	// 操作说明
	public static String[] keyHelpLines() {
		// Each section starts with a heading line and ends with a blank spacer, and every entry is
		// kept to one short screen line.
		String[] c = new String[] {
            "按键说明",
            "手机导向键",
			"上  上移",
			"下  下移",
			"左  左移",
			"右  右移",
			"中  确定",
			"",
			
			"数字键部份",
			"２ 上移",
			"８ 下移",
			"４ 左移",
			"６ 右移",
			"５ 确定",
			"＊ 系统选单",
			"＊ 回上一步",
			"部份手机＊为７",
			"",

			"人物资讯系统说明",
			"平时按右软键即进入",
            "共有五个项目",
			"",
			
			"状态",
			"检视角色的方式是",
            "左右键或4、6键",
			"",

			"会显示相关的数值",
			"还有和装备、技能",
			"",
			
			"技能",
			"显示非战斗时的技能",
            "没有则不显示",
			"",

			"物品",
			"显示所有的物品道具",

			"一般物品：黑色文字",
			"不能使用：红色文字",
			"任务道具：蓝色文字",

			"", 
			
			"换页：",
			"左右键或4、6键",
			"使用物品：",
            "确定键或数字键5",
			"排列装备：",
            "连按＃字键两次",
			"",

			"装备",
			"介面中排列依序为：",
			"武器、头部、身体",
			"、项炼、戒指",
			
			"检视角色的方式是",
			"左右键或4、6键",
			
			"更换装备的方式是",
			"确定键或数字键5",
			"",

			"系统",
			"可调整声音或关闭",
			"储存、离开游戏",
			"及游戏相关的说明"
		};
		return c;
	}

	// 载入进度
	public static String[] loadProgressLabels = {"载入进度1", "载入进度2"};

	// 储存进度
	public static String[] saveProgressLabels = {"储存进度1", "储存进度2"};
	
	// 音乐
	static String musicLabel() {
		return "音乐";
	}
	
	// 音量大小
	static String volumeLabel() {
		return "音量大小";
	}
	
	// 版本说明
	static String versionNotesLabel() {
		return "版本说明";
	}
	
	// 制作人员
	static String creditsLabel() {
		return "制作人员";
	}
	
	// 操作说明
	static String controlsLabel() {
		return "操作说明";
	}
	
	// 回主选单
	static String returnToMenuLabel() {
		return "回主选单";
	}

	// 记忆空间不足
	static String[] notEnoughMemoryMessage() {
		return new String[] {"记忆空间不足"};
	}

	// 记录档不存在
	static String noSaveFileMessage() {
		return "记录档不存在，请开始一个新的游戏";
	}

	// 离开游戏
	static String quitGameLabel() {
		return "离开游戏";
	}

    // 行动名称
    public static String actionLabel(int action) { String actionName = null;
        // Maps 0 to normal attack, 1 to skill, 2 to item, 3 to flee and 4 to auto attack. Any
        // other value matches no case and returns null.
        switch (action) {
            case 0: actionName = "一般攻击";
                    break;
                    
            case 1: actionName = "使用技能";
                    break;
                    
            case 2: actionName = "使用物品";
                    break;
                    
            case 3: actionName = "逃离战斗";
                    break;
                    
            case 4: actionName = "自动攻击";
                    break;
		}
		return actionName;	
	}

	// 目标
	public static String targetLabel() {
		return "目标 :";
	}
	
	// 我方全体
	public static String allAlliesText() {
		return "我方全体";
	}

	// 敌方全体
	public static String allEnemiesText() {
		return "敌方全体";
	}

	// 无法逃跑
	public static String cannotEscapeText() {
		return "无法逃跑";
	}

    public static String escapeFailedText() { return "逃跑失败"; }
    public static String escapeSucceededText() { return "逃跑成功"; }
    public static String allDeadText() { return "全灭！"; }
    public static String criticalHitText() { return "会心一击"; }
    public static String battleVictoryText() { return "战斗胜利！"; }
    
	// "Invalid Target!"
	public static String invalidTargetText() {
		return "无效目标!!";
	}

    // String prefixes
	public static String obtainedPrefix() { return "获得 "; }
	
	// 经验值
	public static String expPrefix() { return "经验值 "; }
	
	// 金币
	public static String goldPrefix() { return "金币 "; }

	public static String levelTooLowText() {
		return "等级不足无法装备";
	}

	public static String useEquipMenuText() {
		return "请用装备功能。";
	}

	public static String useOnWhomText() {
		return "要对谁使用？";
	}

	// 无
	public static String noneText() {
		return "无";
	}

	// Remove equipment
	public static String unequipText() {
		return "卸下";
	}

	// 装备优先
	public static String[] equipPriorityLabels() {
		// Six choices in a fixed order, from index 0 (weapon first) to index 5 (item first).
		return new String[] {"武器优先", "头部优先", "身体优先", "饰品优先", "戒指优先", "道具优先"};
	}

	// 一
	public static String oneText() { return "一"; }
	public static String levelUpText() { return "升级"; }

	// 升级时各数值的名称
	public static String[] statLabels() {
		// Nine labels, each ending in '+', so the gain can be appended directly; label 2 followed
		// by 3 reads as strength +3.
		return new String[] { "体力最大值+", "法力最大值+", "力量+", "体质+", "敏捷+", "智慧+", "命中+", "?避+", "术攻+"};
	}
	
	// 学得
    public static String learnedText() { return "习得"; }
	
	// 点播的字串说明
	public static String[] smsMessages() {
		// Entries are read by position, and the MESSAGE markers give their indexes: 0 to 2 are
		// short button and status texts, and 3 to 6 are longer notices.
		return new String[] {
            // MESSAGE[0]
			"点播", 
			"返回",
			"发送短信请稍后",
            // MESSAGE[3]
            "本计费点收费元，您还需付费元。",
            // MESSAGE[4]
			"点击点播发送条收费短信，元/条，合计元，不含通信费。客服电话：0123456789",
            // MESSAGE[5]
			"您已经发送0条短信，还需发送条短信。",
            // MESSAGE[6]
			"第一条免费短信是用来接收免费游戏信息。"
		};
	}
}
