package app.settings;

import java.util.ArrayList;

import e5.Engagement;

public final class EngagementListTypeA extends f3.a_2<ArrayList<Engagement>> {
}
