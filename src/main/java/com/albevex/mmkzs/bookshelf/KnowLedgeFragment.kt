/*
 * Displays a fixed list of manga and anime trivia texts in a vertical list. It reuses the
 * bookshelf layout and its rvKnowledge RecyclerView. The strings are handed to KnowledgeAdapter
 * once, in initView, and nothing is loaded afterwards.
 */
package com.albevex.mmkzs.bookshelf

import androidx.recyclerview.widget.LinearLayoutManager
import com.albevex.mmkzs.R
import com.albevex.mmkzs.base.EngineFragment
import com.albevex.mmkzs.databinding.FragmentBookshelfBinding
import com.albevex.mmkzs.knowledge.KnowledgeAdapter

class KnowLedgeFragment : EngineFragment<FragmentBookshelfBinding>(R.layout.fragment_bookshelf) {
    /**
     * Fifteen read-only entries, shown in this order; this list is the only source of the texts,
     * so changing what appears means editing it here.
     */
    private val knowledgeList = listOf(
        "在《灌篮高手》中，樱木花道的原型其实是NBA球星丹尼斯·罗德曼。作者井上雄彦承认，他在设计这个角色时参考了罗德曼的发型和篮板球能力。",
        "在《海贼王》的世界里，恶魔果实能力者遇到海水就会失去能力。这个设定来源于日本民间故事中'讨厌海水的獭'。",
        "手冢治虫在创作《铁臂阿童木》时，原本计划让主角是一个成年机器人，但编辑建议改成儿童形象以吸引更多年轻读者，这才有了我们看到的经典设计。",
        "日本漫画杂志《周刊少年Jump》的封面颜色其实有规律：红色封面通常表示重要剧情发展，而蓝色封面则多为日常或过渡章节。",
        "宫崎骏年轻时参与制作了《阿尔卑斯山的少女》，这段经历让他意识到'动画应该传达真实的情感'，这成为他后来创作理念的核心。",
        "在《名侦探柯南》中，工藤新一的身高设定为174cm，毛利兰为160cm。这个身高差是作者青山刚昌有意设计的，因为他认为'14cm是情侣间的最佳身高差'。",
        "《龙珠》最初借鉴了中国古典小说《西游记》的冒险故事。直到第23届天下第一武道会之后，才逐渐转向战斗风格，这一改变让漫画人气翻了三倍。",
        "日本漫画中常见的'流鼻血'桥段其实来源于传统能剧，演员在情绪激动时会用手帕擦拭'鼻血'来表达情绪波动。这种表现手法后来被漫画采用并夸张化。",
        "在《火影忍者》中，鸣人的招牌忍术'影分身之术'原本是禁术。岸本齐史解释说，这是为了突出鸣人这个'吊车尾'掌握高级忍术的对比。",
        "《进击的巨人》最初因为'世界观过于黑暗'被多家出版社拒绝。直到讲谈社的一位编辑看到手稿后感动落泪，才决定冒险出版。",
        "日本漫画杂志中'作者寄语'（卷末语）的传统始于手冢治虫。他会在每期连载后写下创作感想，后来成为漫画家与读者交流的重要渠道。",
        "在《死亡笔记》中，夜神月的笔记本原本设计为粉色封面。编辑认为这不符合角色形象，所以改成了现在的黑色。",
        "《钢之炼金术师》中的等价交换原则，灵感来源于作者荒川弘在农场工作的经历。她认为'要收获，就必须付出相应的劳动'。",
        "在《哆啦A梦》的初始设定中，大雄的孙子从22世纪送来的是一个机器人女仆来照顾他。后来才改成了现在的蓝色、圆润的机器人形象。",
        "《幽游白书》的结局原本计划让主角浦饭幽助在战斗中死去。但由于读者强烈抗议，富坚义博改成了开放式结局。"
    )
    override fun initView() {
        binding.rvKnowledge.layoutManager = LinearLayoutManager(binding.rvKnowledge.context)
        // A new adapter is built over the same immutable list each time initView runs.
        binding.rvKnowledge.adapter = KnowledgeAdapter(knowledgeList)
    }

    /**
     * Left empty because all data is already present in knowledgeList.
     */
    override fun initData() {

    }
}
