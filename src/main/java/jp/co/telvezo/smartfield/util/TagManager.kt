/*
 * Holds one shared tag selection in memory: a free-text tag plus one selected item ID for each of
 * five hierarchy levels, mirrored to default shared preferences. update(context, companyId) loads
 * the tag master list and the maximum depth from DatabaseAdapter, and it wipes the saved selection
 * when the held company ID differs from PreferenceHelper's. Screens read choices through getItems
 * and the index or title helpers, change them with selectItem or updateFreeTag, and persist them
 * with saveSelection, while setupDefaults reloads the fields from preferences for isEdited to
 * compare against. Selecting at one level zeroes every deeper level, so a zero ID means nothing is
 * chosen there.
 */
package jp.co.telvezo.smartfield.util

import android.content.Context

import androidx.preference.PreferenceManager

import jp.co.telvezo.smartfield.gadget.DatabaseAdapter

class TagManager private constructor() {
  companion object {
    val TAG = "TagManager"
    /**
     * getItems returns this shared empty list whenever a level has no choices, handing out the
     * same instance each time.
     */
    private val NullItems = ArrayList<DatabaseAdapter.TagMasterItem>()
    /**
     * getItems appends this entry to every non-empty list to offer a "not selected" choice.
     */
    private val CancelItem = DatabaseAdapter.TagMasterItem(0,0,0,"未選択",-1,"")
    /**
     * The constructor is private, so this is the only instance and all callers share its state.
     */
    val instance = TagManager()

    const val UDKeyFreeTag = "userdefaults_key_free_tag"
    const val UDKeyTag1 = "userdefaults_key_tag1"
    const val UDKeyTag2 = "userdefaults_key_tag2"
    const val UDKeyTag3 = "userdefaults_key_tag3"
    const val UDKeyTag4 = "userdefaults_key_tag4"
    const val UDKeyTag5 = "userdefaults_key_tag5"
  }

  /**
   * This stays empty until update(context, companyId) runs, which is the condition
   * isNotInitialized reports.
   */
  private var companyId = ""
  private var items = ArrayList<DatabaseAdapter.TagMasterItem>()
  /**
   * This is the maximum depth from the tag master info, or 0 when there is no info row, and
   * isShowOf checks levels against it.
   */
  private var depth = 0

  private var text_free_tag = ""
  /**
   * The selected item ID for level 1, where 0 means nothing is selected; the fields for levels 2
   * to 5 follow the same rule.
   */
  private var item_id_dpt1:Long = 0
  private var item_id_dpt2:Long = 0
  private var item_id_dpt3:Long = 0
  private var item_id_dpt4:Long = 0
  private var item_id_dpt5:Long = 0

  fun getSelectedCompanyId():String{
    return companyId
  }
  fun getSavedFreeTag(context:Context):String {
    val pref= PreferenceManager.getDefaultSharedPreferences(context)
    return pref.getString(UDKeyFreeTag,null) ?: ""
  }
  // 保存されているタグのデータIDを返す
  fun getSavedTagOf(context:Context, depth:Int) : Long{
    val pref= PreferenceManager.getDefaultSharedPreferences(context)
    return when(depth) {
      // This returns -1 only when the key was never written, because saveSelection stores 0 for
      // unselected levels.
      1        -> pref.getLong(UDKeyTag1, -1)
      2        -> pref.getLong(UDKeyTag2, -1)
      3        -> pref.getLong(UDKeyTag3, -1)
      4        -> pref.getLong(UDKeyTag4, -1)
      5        -> pref.getLong(UDKeyTag5, -1)
      else     -> -1
    }
  }
  // 保存されているタグの名前を返す。見つからない場合は空の文字列を返す。
  fun getSavedTagNameOf(context:Context, depth:Int) : String{
    val id = getSavedTagOf(context, depth)
    // The name is looked up in the loaded items, so before update runs this always yields "".
    return getTagNameOf(id,depth)?: ""
  }
  // 保存されているタグの中で一番深いDepthを返す
  fun getSavedTagMaxDepth(context:Context) : Int{
    val pref= PreferenceManager.getDefaultSharedPreferences(context)
    return when {
      // Levels are checked deepest first, and a missing key reads as 0 (unset). For example,
      // tag1=12, tag2=34 and the rest 0 gives 2.
      0.toLong() != pref.getLong(UDKeyTag5,0) -> 5
      0.toLong() != pref.getLong(UDKeyTag4,0) -> 4
      0.toLong() != pref.getLong(UDKeyTag3,0) -> 3
      0.toLong() != pref.getLong(UDKeyTag2,0) -> 2
      0.toLong() != pref.getLong(UDKeyTag1,0) -> 1
      else -> 0
    }
  }
  // タグのDatabaseIDから文字列を取得する
  //  登録されていないデータだった場合、nullを返す
  fun getTagNameOf(id:Long, depth:Int) : String? {
    // This is a linear scan, and the first item matching both depth and itemId wins.
    for (item in this.items) {
      if (depth == item.depth &&
          id == item.itemId) {
        return item.name
      }
    }
    return null
  }

  // 保存されているタグの文字列を取得する
  fun getSavedTagsForDisplayString(context:Context) : String{
    var ret = ""
    val pref= PreferenceManager.getDefaultSharedPreferences(context)
    // For example, names "A" at level 1 and "B" at level 2 with nothing at level 3 give "A> B". If
    // level 1 has no name but level 2 does, the result starts with "> ".
    var text = getTagNameOf(pref.getLong(UDKeyTag1,-1),1)
    if(null != text)
      ret += text
    text = getTagNameOf(pref.getLong(UDKeyTag2,-1),2)
    if(null != text)
      ret += "> " + text
    text = getTagNameOf(pref.getLong(UDKeyTag3,-1),3)
    if(null != text)
      ret += "> " + text
    text = getTagNameOf(pref.getLong(UDKeyTag4,-1),4)
    if(null != text)
      ret += "> " + text
    text = getTagNameOf(pref.getLong(UDKeyTag5,-1),5)
    if(null != text)
      ret += "> " + text
    return ret
  }

  fun setupDefaults(context:Context){
    val pref= PreferenceManager.getDefaultSharedPreferences(context)
    // The cast holds because getString is given a non-null default.
    this.text_free_tag = pref.getString(UDKeyFreeTag, "") as String
    this.item_id_dpt1 = pref.getLong(UDKeyTag1, 0)
    this.item_id_dpt2 = pref.getLong(UDKeyTag2, 0)
    this.item_id_dpt3 = pref.getLong(UDKeyTag3, 0)
    this.item_id_dpt4 = pref.getLong(UDKeyTag4, 0)
    this.item_id_dpt5 = pref.getLong(UDKeyTag5, 0)
  }
  fun update(tags:List<DatabaseAdapter.TagMasterItem>, depth:Int){
    // The loaded list is replaced wholesale, keeping the same ArrayList object.
    this.items.clear()
    for (info in tags){
        this.items.add(info)
    }
    this.depth = depth
  }
  fun update(context:Context,companyId:String){
    // This compares the held ID, not the argument. On the first call the held ID is still "", so
    // unless PreferenceHelper also returns "", the saved selection is zeroed and written back.
    if( this.companyId != PreferenceHelper.getCompanyId()) {
      this.clearSelection(context)
    }
    val local = DatabaseAdapter(context)
    val master = local.getTagMasterItems(companyId)
    val tag = local.getTagMasterInfoItem(companyId)
    // A missing info row gives depth 0, so isShowOf hides every level.
    this.update(master, tag?.maxDepth ?:0)
    this.companyId = companyId
  }
  fun isEdited(context:Context) : Boolean{
    val pref= PreferenceManager.getDefaultSharedPreferences(context)
    val wk = pref.getString(UDKeyFreeTag,"")
    // The defaults of "" and 0 match setupDefaults, so an unsaved key counts as equal to a cleared
    // selection.
    if( this.text_free_tag != wk)             return true
    var id = pref.getLong(UDKeyTag1,0)
    if( this.item_id_dpt1 != id)              return true
    id = pref.getLong(UDKeyTag2,0)
    if( this.item_id_dpt2 != id)              return true
    id = pref.getLong(UDKeyTag3,0)
    if( this.item_id_dpt3 != id)              return true
    id = pref.getLong(UDKeyTag4,0)
    if( this.item_id_dpt4 != id)              return true
    id = pref.getLong(UDKeyTag5,0)
    if( this.item_id_dpt5 != id)              return true
    return false
  }
  fun saveSelection(context:Context) {
    val pref = PreferenceManager.getDefaultSharedPreferences(context)
    val editor = pref.edit()
    editor.putString(UDKeyFreeTag, this.text_free_tag)
    editor.putLong(UDKeyTag1, this.item_id_dpt1)
    editor.putLong(UDKeyTag2, this.item_id_dpt2)
    editor.putLong(UDKeyTag3, this.item_id_dpt3)
    editor.putLong(UDKeyTag4, this.item_id_dpt4)
    editor.putLong(UDKeyTag5, this.item_id_dpt5)
    // apply() writes asynchronously, so preference reads right after this see the in-memory editor
    // values.
    editor.apply()
  }
  private fun clearSelection(ctx:Context) {
    this.text_free_tag = ""
    this.item_id_dpt1 = 0
    this.item_id_dpt2 = 0
    this.item_id_dpt3 = 0
    this.item_id_dpt4 = 0
    this.item_id_dpt5 = 0
    // Clearing also persists at once, unlike clear(), which only resets memory.
    this.saveSelection(ctx)
  }

  fun getItems(depth:Int): ArrayList<DatabaseAdapter.TagMasterItem> {
    val p_id = this.parentIdOf(depth) // 親のTagMasterID
    // 第2階層以降で親が選択されていない場合は空を返す
    if( 1 != depth){
      if( 0.toLong() == p_id)
        return NullItems
    }
    // 指定されたdepth&親IDのリストのみを返す
    val ret = ArrayList<DatabaseAdapter.TagMasterItem>()
    for (item in this.items){
      if (depth == item.depth){
        // Level 1 takes every depth-1 item regardless of parentId, and deeper levels keep only
        // children of the selected parent.
        if (1 == depth && 1 == item.depth)
          ret.add(item)
        else
        if( item.parentId == p_id) {
          ret.add(item)
        }
      }
    }
    // An empty level returns NullItems without CancelItem, so a parent with no children offers
    // nothing.
    if( 0 == ret.size)
      return NullItems
    // 未選択の項目を追加
    ret.add(CancelItem)
    // The list always has at least two entries here, so it is always sorted by sortId.
    if( 1 < ret.size)
      ret.sortBy { it.sortId }
    return ret
  }
  fun isShowOf(depth:Int):Boolean {
    return depth <= this.depth }

  // 指定深度の選択アイテムと指定の項目が違う場合trueを返す
  fun isSelectionChanged(depth:Int,item_at:Int):Boolean {
    // item_at indexes the list from getItems, which includes CancelItem and is sorted, and an
    // index outside it throws.
    val id = this.itemIdOf(depth)
    val item = this.getItems(depth)
    if (0 == item.size) return false
    return item[item_at].itemId != id
  }
  fun isSelected():Boolean {
    // 1つでも選択されていればtrue
    if (0.toLong() != this.item_id_dpt1)      return true
    if (0.toLong() != this.item_id_dpt2)      return true
    if (0.toLong() != this.item_id_dpt3)      return true
    if (0.toLong() != this.item_id_dpt4)      return true
    return 0.toLong() != this.item_id_dpt5
  }
  /**
   * An ID that is not found also returns 0, the same as the first position.
   */
  fun getSelectedIndex(depth:Int):Int {
    val id = this.itemIdOf(depth)
    var ret = 0
    for (item in this.getItems(depth)) {
      if (id == item.itemId) {
        return ret
      }
      ret++
    }
    return 0
  }
  fun getSelectedItemsTitle(depth:Int): String {
    val id = this.itemIdOf(depth)
    for (item in this.getItems(depth)) {
      if (id == item.itemId) {
        return item.name
      }
    }
    return ""
  }
  /**
   * Depths outside 1 to 5 are ignored.
   */
  fun selectItem(depth:Int,itemId:Long) {
    when (depth) {
      1        -> this.selectItemD1(itemId)
      2        -> this.selectItemD2(itemId)
      3        -> this.selectItemD3(itemId)
      4        -> this.selectItemD4(itemId)
      5        -> this.selectItemD5(itemId)
      else     -> {}
    }
  }
  fun updateFreeTag(tag:String) {
    // The tag is cut to 255 UTF-16 chars, so a 300-char tag keeps its first 255.
    if( 255 < tag.length)
      this.text_free_tag = tag.substring(0, 255)
    else
      this.text_free_tag = tag
  }
  fun clear()
  {
    this.text_free_tag = ""
    // This only resets memory, so saveSelection must follow for the change to reach preferences.
    this.selectItemD1( 0.toLong())
  }
  /**
   * Zeroing deeper levels stops them from pointing at children of the previous parent.
   */
  private fun selectItemD1(itemId:Long)
  {
    this.item_id_dpt1 = itemId
    this.item_id_dpt2 = 0.toLong()
    this.item_id_dpt3 = 0.toLong()
    this.item_id_dpt4 = 0.toLong()
    this.item_id_dpt5 = 0.toLong()
  }
  private fun selectItemD2(itemId:Long)
  {
    this.item_id_dpt2 = itemId
    this.item_id_dpt3 = 0.toLong()
    this.item_id_dpt4 = 0.toLong()
    this.item_id_dpt5 = 0.toLong()
  }
  private fun selectItemD3(itemId:Long)
  {
    this.item_id_dpt3 = itemId
    this.item_id_dpt4 = 0.toLong()
    this.item_id_dpt5 = 0.toLong()
  }
  private fun selectItemD4(itemId:Long)
  {
    this.item_id_dpt4 = itemId
    this.item_id_dpt5 = 0.toLong()
  }
  private fun selectItemD5(itemId:Long)
  {
    this.item_id_dpt5 = itemId
  }
  private fun itemIdOf(depth:Int):Long {
    return when (depth) {
      1        -> this.item_id_dpt1
      2        -> this.item_id_dpt2
      3        -> this.item_id_dpt3
      4        -> this.item_id_dpt4
      5        -> this.item_id_dpt5
      else     -> 0.toLong()
    }
  }
  /**
   * Depth 1 and out-of-range depths get 0, which getItems treats as "no parent selected".
   */
  private fun parentIdOf(depth:Int) : Long{
    return when(depth) {
      2        -> this.item_id_dpt1
      3        -> this.item_id_dpt2
      4        -> this.item_id_dpt3
      5        -> this.item_id_dpt4
      else     -> 0.toLong()
    }
  }
  /**
   * Zero IDs are skipped, and the result keeps level order from 1 to 5.
   */
  fun getSelectedItemIds() : List<Long> {
    val ret = arrayListOf<Long>()
    if(0.toLong() != this.item_id_dpt1)
      ret.add(this.item_id_dpt1)
    if(0.toLong() != this.item_id_dpt2)
      ret.add(this.item_id_dpt2)
    if(0.toLong() != this.item_id_dpt3)
      ret.add(this.item_id_dpt3)
    if(0.toLong() != this.item_id_dpt4)
      ret.add(this.item_id_dpt4)
    if(0.toLong() != this.item_id_dpt5)
      ret.add(this.item_id_dpt5)
    return ret
  }
  fun getSelectedItemsMaxDepth() : Int{
    // This counts nonzero IDs, so it equals the deepest selected level only while no shallower
    // level is 0.
    return getSelectedItemIds().size
  }
  fun isNotInitialized(): Boolean
  {
    // This is true before the first update or after the stored company changes.
    return this.companyId != PreferenceHelper.getCompanyId()
  }
}
