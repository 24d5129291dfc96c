/*
 * Provider for the variable-size widget; it records "var" as each new widget's size label.
 */
package net.telbeza.AmedasWidget;

public class AmedasWidgetVariableProvider extends AmedasWidgetProvider {
    @Override    // ↓オーバライドしたメソッド
    String GetWidgetSize() {
        return "var";
    }

}
