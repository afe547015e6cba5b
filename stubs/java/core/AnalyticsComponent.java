// Stand-in for Firebase's DataCollectionDefaultChange (the event sent when the data-collection default changes).
package core;

public final class AnalyticsComponent {
}
