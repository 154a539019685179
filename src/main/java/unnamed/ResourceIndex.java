package unnamed;

/**
 * Position in resourceNames is the resource id used across the sprite code, so names must never be
 * reordered or removed without renumbering every row of resourceGroups. AnimatedSprite sizes its
 * per-resource tables at 57, which must match the length of resourceNames. The file for id n is
 * loaded from "/" + resourceNames[n] + ".bin", so id 37 reads "/huoqiu.bin". Each row of
 * resourceGroups is one group, and its entries are loaded in the order listed. Every entry must
 * lie in 0..56. Ids missing from a row stay unloaded while that group is active, so a sprite
 * created with such an id fails when built or drawn. Rows 1 to 33 all begin with 0, 2, 1, 36, 37,
 * 35, 38. The last row loads only id 3.
 */
public interface ResourceIndex {
	// 资源包 0  zhujue-qietu
	// 资源包 1  UIkuang
	// 资源包 2  shuxingqita
	// 资源包 3  caidan
	// 资源包 4  ls
	// 资源包 5  c1
	// 资源包 6  c2
	// 资源包 7  c3
	// 资源包 8  c4
	// 资源包 9  tree1
	// 资源包 10  tree2
	// 资源包 11  tree3
	// 资源包 12  tree4
	// 资源包 13  tree5
	// 资源包 14  shitou
	// 资源包 15  gui
	// 资源包 16  ren
	// 资源包 17  deng
	// 资源包 18  shi1
	// 资源包 19  shi2
	// 资源包 20  tou1
	// 资源包 21  tou2
	// 资源包 22  tishipai
	// 资源包 23  gudui
	// 资源包 24  dingban
	// 资源包 25  chuansongmen
	// 资源包 26  cunchudian
	// 资源包 27  yinxingcunchu
	// 资源包 28  bighun
	// 资源包 29  smallhun
	// 资源包 30  baihun
	// 资源包 31  honghun
	// 资源包 32  lanhun
	// 资源包 33  diaoqiao
	// 资源包 34  jingyu
	// 资源包 35  effect-zhujue-lianjitexiao
	// 资源包 36  texiao
	// 资源包 37  huoqiu
	// 资源包 38  jidatexiao
	// 资源包 39  langhua2
	// 资源包 40  guangyun
	// 资源包 41  lingzhi
	// 资源包 42  kuloutou
	// 资源包 43  huozhu
	// 资源包 44  longjiao
	// 资源包 45  gunshi
	// 资源包 46  jianqi
	// 资源包 47  guiluo
	// 资源包 48  jianxia
	// 资源包 49  feijianxia
	// 资源包 50  niu
	// 资源包 51  kulou
	// 资源包 52  wuya
	// 资源包 53  fushi
	// 资源包 54  guifuzi
	// 资源包 55  long
	// 资源包 56  liuyizhou
	
	public static final String[] resourceNames = {
		"zhujue-qietu", "UIkuang", "shuxingqita", "caidan", "ls", "c1", "c2", "c3", "c4", "tree1", "tree2", "tree3", "tree4", "tree5",
		"shitou", "gui", "ren", "deng", "shi1", "shi2", "tou1", "tou2", "tishipai", "gudui", "dingban", "chuansongmen",
		"cunchudian", "yinxingcunchu", "bighun", "smallhun", "baihun", "honghun", "lanhun", "diaoqiao", "jingyu",
		"effect-zhujue-lianjitexiao", "texiao", "huoqiu", "jidatexiao", "langhua2", "guangyun", "lingzhi", "kuloutou",
		"huozhu", "longjiao", "gunshi", "jianqi", "guiluo", "jianxia", "feijianxia", "niu", "kulou", "wuya", "fushi",
		"guifuzi", "long", "liuyizhou"
	};

	// Resource indices (into resourceNames) to load for each group
	public static final int[][] resourceGroups = {
	    { 3, 2, 1, 0, 36, 37, 35, 38, 28, 29, 30, 31, 32, 46, 47, 27, 7, 8, 10, 14, 25, 56 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 5, 6, 7, 8, 9, 11, 12, 13, 4, 14, 25, 52, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 14, 25, 52, 48, 49, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 6, 7, 8, 10, 11, 13, 14, 25, 26, 52, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 25, 14, 53, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 6, 8, 9, 10, 11, 14, 25, 53, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 12, 14, 25, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 39, 28, 29, 30, 31, 32, 34, 9, 25, 26, 52, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 34, 25, 52, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 34, 4, 5, 6, 7, 8, 9, 10, 11, 14, 25, 26, 52, 49, 48 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 11, 13, 14, 15, 16, 25, 26, 52, 53, 48, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 14, 25, 26, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 7, 8, 9, 13, 14, 25, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 25, 52, 48, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 6, 7, 15, 17, 16, 18, 19, 20, 21, 23, 25, 24, 52, 51, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 5, 7, 18, 19, 20, 21, 15, 16, 17, 22, 24, 25, 52, 51, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 18, 19, 20, 21, 17, 15, 16, 24, 33, 25, 52, 51, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 45, 28, 29, 30, 31, 32, 25, 22, 23, 19, 20, 21, 16, 18, 26, 52, 51 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 22, 18, 20, 21, 16, 15, 17, 26, 23, 24, 25, 51, 52 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 45, 28, 29, 30, 31, 32, 18, 19, 16, 17, 22, 24, 25, 51, 52, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 45, 28, 29, 30, 31, 32, 16, 20, 21, 18, 19, 22, 25, 50, 53, 52 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 25, 23, 17, 20, 16, 18, 24, 51, 52 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 22, 25, 53, 51, 48, 49, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 4, 5, 6, 7, 8, 9, 10, 11, 13, 14, 25, 52, 53, 49, 50, 51 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 40, 41, 4, 5, 8, 10, 11, 14, 25, 49 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 45, 28, 29, 30, 31, 32, 18, 22, 16, 17, 20, 21, 19, 24, 25, 51, 50, 52 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 18, 19, 24, 21, 25, 52, 51 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 15, 17, 18, 19, 20, 21, 16, 25, 26, 51, 53, 49, 52 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 17, 19, 5, 6, 20, 21, 18, 25, 22, 16, 51, 53, 52, 50 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 24, 19, 15, 17, 5, 6, 7, 25, 52, 51 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 5, 6, 8, 18, 19, 17, 10, 12, 13, 25, 26, 51, 52 },
	    { 0, 2, 1, 36, 37, 35, 38, 27, 28, 29, 30, 31, 32, 42, 43, 16, 19, 21, 25, 54 },
	    { 0, 2, 1, 36, 37, 35, 38, 44, 18, 19, 27, 28, 29, 30, 31, 32, 25, 55 },
	    { 0, 2, 1, 36, 37, 35, 38, 47, 46, 19, 27, 28, 29, 30, 31, 32, 25, 56 },
	    { 3 }
	};
}
