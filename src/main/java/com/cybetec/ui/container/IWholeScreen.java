package com.cybetec.ui.container;

/* marker interface for containers taking the whole screen */
public interface IWholeScreen {

}
