/*
 * Second 2x2 provider variant; it records the same "2x2" size label for each widget.
 */
package net.telbeza.AmedasWidget;

public class AmedasWidget2x2ProviderSub extends AmedasWidgetProvider {
    @Override    // ↓オーバライドしたメソッド
    String GetWidgetSize() {
        return "2x2";
    }
}
