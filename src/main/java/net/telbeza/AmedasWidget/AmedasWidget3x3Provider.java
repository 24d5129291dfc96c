/*
 * Widget provider variant whose stored size label is always "3x3".
 */
package net.telbeza.AmedasWidget;

public class AmedasWidget3x3Provider extends AmedasWidgetProvider {
    @Override    // ↓オーバライドしたメソッド
    String GetWidgetSize() {
        return "3x3";
    }
}
