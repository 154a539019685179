/*
 * Holds twelve static sprite lists that Camera.render gathers each frame. addSprite appends and
 * records the list index on the sprite, so removeSprite can search that list from the end by
 * identity.
 */
package unnamed;

public final class SpriteManager {

    public static AnimatedSprite[][] layers;
    
    /**
     * layers stays null until this constructor runs, and each construction empties every list.
     */
    public SpriteManager() {
        layers = new AnimatedSprite[12][0];
    }

    public static void addSprite(int layerIndex, AnimatedSprite sprite) {
        int size = layers[layerIndex].length;
        layers[layerIndex] = AnimatedSprite.resizeArray(layers[layerIndex], size, 1);
        // layerIndex records the list index, which removeSprite needs to find the sprite again.
        sprite.layerIndex = (byte) (layerIndex);
        layers[layerIndex][size] = sprite;


    }
    
    public final void removeSprite(AnimatedSprite sprite) {
        byte layer = sprite.layerIndex;
        int size = layers[layer].length;
        while ((--size) >= 0) {
            if (sprite != layers[layer][size]) continue;
            layers[layer] =
                    AnimatedSprite.resizeArray(
                            layers[layer], size, -1);
            break;
        }
    }
        
}
