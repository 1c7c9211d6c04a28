/*
 * Callback that receives a system menu command code with one integer parameter.
 */
package com.branoro.vitalsign.ui;

public interface ISysCommand
{
    public void onSysMenuCommand(int cmd, int prm);
}
