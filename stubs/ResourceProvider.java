/**
 * Stand-in for the client's file server connection, which sends model files on request. Here a
 * request loads the model from the jar at once.
 */
class ResourceProvider {

	public void requestModel(int id) {
		Model.load(id);
	}
}
