/*
 * Widget provider variant whose stored size label is always "4x2".
 */
package net.telbeza.AmedasWidget;

public class AmedasWidget4x2Provider extends AmedasWidgetProvider {
    @Override    // ↓オーバライドしたメソッド
    String GetWidgetSize() {
        return "4x2";
    }
}
