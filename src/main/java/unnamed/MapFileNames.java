/*
 * Parallel tables indexed by map number 0 to 33: a pack file name, and the base name that
 * Camera.loadMap turns into a '/name.bin' resource.
 */
package unnamed;

/**
 * Both arrays hold 34 entries and must stay aligned: maps 0 to 13 and 22 to 24 use ditu1, 14 to 21
 * use ditu3, and 25 to 33 use ditu2.
 */
public interface MapFileNames {

    // 地图包
    static final String[] packFiles = {
            "ditu1.pak", "ditu1.pak", "ditu1.pak",
			"ditu1.pak", "ditu1.pak", "ditu1.pak",
			"ditu1.pak", "ditu1.pak", "ditu1.pak",
			"ditu1.pak", "ditu1.pak", "ditu1.pak",
			"ditu1.pak", "ditu1.pak", "ditu3.pak",
			"ditu3.pak", "ditu3.pak", "ditu3.pak",
			"ditu3.pak", "ditu3.pak", "ditu3.pak",
			"ditu3.pak", "ditu1.pak", "ditu1.pak",
			"ditu1.pak", "ditu2.pak", "ditu2.pak",
			"ditu2.pak", "ditu2.pak", "ditu2.pak",
			"ditu2.pak", "ditu2.pak", "ditu2.pak",
			"ditu2.pak"
            
    };
    // 地图名称
    static final String[] mapNames = {
            "map0",
            "map1",
            "map2",
            "map3",
            "map4",
            "map5",
            "map6",
            "map7",
            "map8",
            "map9",
            "map10",
            "map11",
            "map12",
            "map13",
            "map14",
            "map15",
            "map16",
            "map17",
            "map18",
            "map19",
            "map20",
            "map21",
            "map22",
            "map23",
            "map24",
            "map25",
            "map26",
            "map27",
            "map28",
            "map29",
            "map30",
            "map31",
            "map32",
            "map33",

    };
}
