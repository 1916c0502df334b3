package @packageName@ {

/**
 * Mediator of @viewName@: hands the view its content.
 */
public class @mediatorName@ {
   private var _view:@viewName@;

   public function set view(value:@viewName@):void {
      _view = value;
      _view.title.text = "@viewName@";
   }

   public function get view():@viewName@ {
      return _view;
   }
}
}
