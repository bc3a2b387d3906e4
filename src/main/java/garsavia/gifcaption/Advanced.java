/*
 * Serializable caption options: text size plus visual and text effect list indexes.
 */
package garsavia.gifcaption;

import java.io.Serializable;

class Advanced implements Serializable{

    int text_size=10;
    int visual_effect=0;
    int text_effect=1;

    public Advanced() {
        super();
    }
}
